/*
 * Builds a fixed in-memory media catalog and answers lookups over it. The catalog is built once,
 * when catalog() first touches the nested holder class. Its build() creates titles through the
 * series, film and documentary helpers, adds a quality ladder, genres and people to each, then
 * groups them into categories. A title can sit in several categories as one shared object, so
 * progress or rating written through one category shows through every other. title() and
 * nextEpisode() read that shared structure without copying it.
 */
package org.telegram.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Media catalog for the TV screens, built from sample data.
 *
 * Every stream URL points at a host under the reserved .invalid domain, so none of them resolve.
 */
public abstract class CatMediaModels {
    /** Main types of media available. */
    public enum Kind { SERIES, FILM, DOCUMENTARY }

    /** A named group of titles. The title list is unmodifiable. */
    public static final class Category {
        public final String id;
        public final String name;
        public final List<Title> titles;

        Category(String id, String name, List<Title> titles) {
            this.id = id;
            this.name = name;
            // The list is wrapped as a read-only view, not copied, so callers can't add or remove
            // titles through a category, though each Title inside stays mutable.
            this.titles = Collections.unmodifiableList(titles);
        }
    }

    /** Title of all media, such as a series, movie, or documentary, etc. */
    public static final class Title {
        public final String id;
        public final Kind kind;
        public final String name;
        public final int year;
        /**
         * Unlike the other identity fields, rating is not final and can be changed after
         * construction.
         */
        public float rating;
        public final int colorTop;
        public final int colorBottom;
        public final int seed;

        /**
         * Set by the builders after construction; subtitle is assigned for only some titles and
         * stays null for the rest.
         */
        public String overview;
        public String subtitle;

        /**
         * The references are final but the contents are not: the builder helpers append to these
         * lists after the Title is created.
         */
        public final List<Episode> episodes = new ArrayList<>();
        public final List<String> genres = new ArrayList<>();
        public final List<Person> people = new ArrayList<>();

        Title(String id, Kind kind, String name, int year, float rating, int colorTop, int colorBottom, int seed) {
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.year = year;
            this.rating = rating;
            this.colorTop = colorTop;
            this.colorBottom = colorBottom;
            this.seed = seed;
        }

        /**
         * A SERIES title with a single episode counts as not a series here, so callers like
         * totalMinutes treat it the same way as a film.
         */
        public boolean isSeries() { return kind == Kind.SERIES && episodes.size() > 1; }
        public String  kindLabel() {
            switch (kind) {
                case SERIES:      return "Series";
                case DOCUMENTARY: return "Documentary";
                default:          return "Film";
            }
        }

        /** Total playtime in minutes: the sum over all episodes for a series, the first episode's length otherwise. */
        int totalMinutes() {
            // A title with no episodes reports 0 rather than failing on get(0).
            if (episodes.isEmpty()) {
                return 0;
            }
            // Films, documentaries and one-episode series use only the first episode, e.g. a film
            // built with 112 minutes reports 112.
            if (!isSeries()) {
                return episodes.get(0).minutes;
            }
            // For a series built with 2 seasons of 4 episodes at 48 minutes each, this loop sums 8
            // × 48 = 384.
            int total = 0;
            for (Episode episode : episodes) {
                total += episode.minutes;
            }
            return total;
        }
    }

    /**
     * One episode = one playable stream. A film is the same thing with a single "episode".
     */
    public static final class Episode {
        public final int season;
        public final int number;
        public final String title;
        public final int minutes;
        public final String url;
        /**
         * ladder() fills this list from the highest resolution down, which is the order best()
         * relies on.
         */
        public final List<Quality> qualities = new ArrayList<>();

        /** 0..1 how much of this episode has been watched. */
        public float progress;

        Episode(int season, int number, String title, int minutes, String url) {
            this.season = season;
            this.number = number;
            this.title = title;
            this.minutes = minutes;
            this.url = url;
        }

        /** Key of the form "s{season}e{number}", also used in the quality stream paths. */
        public String key() { return "s" + season + "e" + number; }

        /**
         * Returns the first entry, which is the 1080p stream once ladder() has run; before that,
         * or with no qualities, it returns null.
         */
        public Quality best() {
            return qualities.isEmpty() ? null : qualities.get(0);
        }
    }

    public static final class Quality {
        public final String label;
        public final int height;
        public final String url;

        public Quality(String label, int height, String url) {
            this.label = label;
            this.height = height;
            this.url = url;
        }
    }

    public static final class Person {
        public final String name;
        public final String role;

        Person(String name, String role) {
            this.name = name;
            this.role = role;
        }
    }

    /** Built lazily on first access. */
    public static List<Category> catalog() { return CatalogHolder.CATEGORIES; }

    /** Finds a title by id across all categories, or returns null. */
    public static Title title(String id) {
        // Categories and their titles are scanned in build order. A title listed in several
        // categories is one object, so the first hit is the same as any later one.
        for (Category category : catalog()) {
            for (Title title : category.titles) {
                // Calling equals on the stored id means a null argument never matches, and the
                // method returns null.
                if (title.id.equals(id)) {
                    return title;
                }
            }
        }
        return null;
    }

    /** First episode not watched to the end, falling back to the first episode. */
    public static Episode nextEpisode(Title title) {
        // Episodes are checked in list order, which the series builder lays out season by season.
        // Anything at or above 0.99 counts as finished.
        for (Episode episode : title.episodes) {
            // For a title whose first three episodes are at 1 and whose fourth is at 0.63, this
            // returns the fourth.
            if (episode.progress < 0.99f) {
                return episode;
            }
        }
        // If every episode is finished this starts over at the first one, and a title without
        // episodes gives null.
        return title.episodes.isEmpty() ? null : title.episodes.get(0);
    }

    // Sample data builders below.

    private static void ladder(Title title, String base) {
        // Adds a trailing slash only when it is missing, so a base of "abc" and one of "abc/" both
        // give "abc/" before the episode key is appended.
        String root = base.endsWith("/") ? base : base + "/";
        // Appends four qualities per episode without clearing the list, so calling this twice on
        // one title would list each resolution twice.
        for (Episode episode : title.episodes) {
            // A film's single episode has key s1e1, so its quality paths end in s1e1-1080.m3u8 and
            // so on, while its own url stays the one passed to film().
            episode.qualities.add(new Quality("1080p", 1080, root + episode.key() + "-1080.m3u8"));
            episode.qualities.add(new Quality("720p", 720, root + episode.key() + "-720.m3u8"));
            episode.qualities.add(new Quality("480p", 480, root + episode.key() + "-480.m3u8"));
            episode.qualities.add(new Quality("360p", 360, root + episode.key() + "-360.m3u8"));
        }
    }

    /**
     * Genres are appended in the order given, after any already present.
     */
    private static void genres(Title title, String... values) {
        for (String value : values) {
            title.genres.add(value);
        }
    }

    /**
     * The director is always added first, followed by the cast in argument order, each tagged with
     * its role string.
     */
    private static void people(Title title, String director, String... cast) {
        title.people.add(new Person(director, "Director"));
        for (String name : cast) {
            title.people.add(new Person(name, "Cast"));
        }
    }

    /**
     * Creates seasons × perSeason episodes, all with the same length. Each gets a title numbered
     * from 1 within its season, so titles repeat across seasons.
     */
    private static Title series(String id, String name, int year, float rating,
                                int top, int bottom, int seed, String overview,
                                int seasons, int perSeason, int minutes, String base) {
        Title title = new Title(id, Kind.SERIES, name, year, rating, top, bottom, seed);
        title.overview = overview;
        for (int season = 1; season <= seasons; season++) {
            for (int number = 1; number <= perSeason; number++) {
                // The episode url joins base and key with a slash, without the trailing-slash
                // check that ladder() makes.
                title.episodes.add(new Episode(season, number, "Episode " + number, minutes,
                        base + "/s" + season + "e" + number + ".m3u8"));
            }
        }
        return title;
    }

    /**
     * A film is one episode numbered season 1, episode 1, and named after the title itself.
     */
    private static Title film(String id, String name, int year, float rating, int top, int bottom, int seed, String overview, int minutes, String url) {
        Title title = new Title(id, Kind.FILM, name, year, rating, top, bottom, seed);
        title.overview = overview;
        title.episodes.add(new Episode(1, 1, name, minutes, url));
        return title;
    }

    /**
     * Built exactly like film() except for the kind, which changes only kindLabel() and how
     * callers filter by kind.
     */
    private static Title documentary(String id, String name, int year, float rating, int top, int bottom, int seed, String overview, int minutes, String url) {
        Title title = new Title(id, Kind.DOCUMENTARY, name, year, rating, top, bottom, seed);
        title.overview = overview;
        title.episodes.add(new Episode(1, 1, name, minutes, url));
        return title;
    }

    /**
     * Holding the list in a nested class delays build() until catalog() first reads CATEGORIES.
     * The JVM runs the class initializer once, so every caller gets the same list.
     */
    private abstract static class CatalogHolder {
        /**
         * An exception thrown inside build(), such as a bad episode index, surfaces as an
         * ExceptionInInitializerError on first access, and later accesses fail too.
         */
        static final List<Category> CATEGORIES = build();

        private static List<Category> build() {
            List<Category> out = new ArrayList<>();

            Title lastEmber = series("last-ember", "The Last Ember", 2024, 8.4f, 0xFFB2432E, 0xFF4A1710, 11,
                    "The city goes dark for one night. Nobody agrees on what they saw, and the one person who wrote it down has gone missing.",
                    2, 4, 48, "https://sample.invalid/last-ember");
            // These indexes depend on the episode count from series(): 2 seasons of 4 gives 8
            // episodes, so indexes 0 to 3 are all within the first season.
            lastEmber.episodes.get(0).progress = 1f;
            lastEmber.episodes.get(1).progress = 1f;
            lastEmber.episodes.get(2).progress = 1f;
            lastEmber.episodes.get(3).progress = 0.63f;
            lastEmber.subtitle = "S2 · E4";
            // Progress is set before ladder() runs, and ladder() only adds qualities, so the two
            // steps could be swapped.
            ladder(lastEmber, "https://sample.invalid/last-ember");
            genres(lastEmber, "drama", "thriller");
            people(lastEmber, "N. Farrish", "Ilse Marchetti", "Owen Reyes", "Hana Petrov");

            Title nightWatch = series("night-watch", "Night Watch", 2025, 7.9f, 0xFF2B4A8C, 0xFF0A1430, 22,
                    "Two patrol officers, one empty street, and a call that comes every night at 3:04.",
                    1, 6, 42, "https://sample.invalid/night-watch");
            nightWatch.episodes.get(0).progress = 0.31f;
            nightWatch.subtitle = "S1 · E2";
            ladder(nightWatch, "https://sample.invalid/night-watch");
            genres(nightWatch, "drama", "crime");
            people(nightWatch, "R. Ueda", "Greta Lund", "Tom Achterberg");

            Title copenhagen = film("copenhagen", "Copenhagen", 2024, 8.1f, 0xFF6B5B4A, 0xFF241C14, 33,
                    "A cartographer retraces a trip she cannot remember taking, one harbour at a time.",
                    112, "https://sample.invalid/copenhagen.m3u8");
            ladder(copenhagen, "https://sample.invalid/copenhagen");
            genres(copenhagen, "drama", "scifi");
            people(copenhagen, "Ana Bettencourt", "Sofie Dahl");

            Title quietStone = documentary("quiet-stone", "Quiet Stone", 2023, 7.6f, 0xFF3A5B52, 0xFF0C1D19, 44,
                    "Four months with the masons restoring a bridge nobody uses.",
                    74, "https://sample.invalid/quiet-stone.m3u8");
            ladder(quietStone, "https://sample.invalid/quiet-stone");
            genres(quietStone, "documentary");

            Title blueFist = series("blue-fist", "Blue Fist", 2025, 7.2f, 0xFF25456E, 0xFF08111F, 55,
                    "A retired boxer trains the kid who broke his jaw.",
                    1, 9, 39, "https://sample.invalid/blue-fist");
            // With 9 episodes in one season, index 7 is the eighth episode, the only one with
            // progress.
            blueFist.episodes.get(7).progress = 0.12f;
            blueFist.subtitle = "S1 · E9";
            ladder(blueFist, "https://sample.invalid/blue-fist");
            genres(blueFist, "drama", "sport");
            people(blueFist, "K. Osei", "Milo Grant", "Rasheed Ali");

            // The category keeps this list's order, so featured titles appear in the order added
            // here.
            List<Title> featured = new ArrayList<>();
            featured.add(lastEmber);
            featured.add(nightWatch);
            featured.add(copenhagen);
            featured.add(quietStone);
            featured.add(blueFist);
            out.add(new Category("featured", "Featured", featured));

            List<Title> drama = new ArrayList<>();
            Title afterHours = series("after-hours", "After Hours", 2024, 7.8f, 0xFF7A3F5E, 0xFF2A1220, 66,
                    "The night shift at a hospital that stopped taking new patients weeks ago.",
                    2, 5, 46, "https://sample.invalid/after-hours");
            ladder(afterHours, "https://sample.invalid/after-hours");
            genres(afterHours, "drama", "thriller");
            people(afterHours, "M. Cardoso", "Iris Vane", "Luca Moretti");
            drama.add(afterHours);
            // Signal is built before the second film but added after it, so the drama list reads
            // After Hours, the film, then Signal.
            Title signal = series("signal", "Signal", 2023, 8.0f, 0xFF6E2F35, 0xFF230B0E, 88,
                    "A radio host starts receiving tomorrow's news a day early.",
                    1, 8, 44, "https://sample.invalid/signal");
            ladder(signal, "https://sample.invalid/signal");
            genres(signal, "thriller", "scifi");
            people(signal, "P. Halvorsen", "Nadia Karr");
            Title copenhagen2 = film("copenhagen-2", "Copenhagen: North", 2025, 7.4f, 0xFF4A5F7A, 0xFF141B22, 77,
                    "The cartographer's second trip, this time without a map.",
                    98, "https://sample.invalid/copenhagen-north.m3u8");
            ladder(copenhagen2, "https://sample.invalid/copenhagen-north");
            genres(copenhagen2, "drama");
            people(copenhagen2, "Ana Bettencourt", "Sofie Dahl");
            drama.add(copenhagen2);
            drama.add(signal);
            out.add(new Category("drama", "Drama", drama));

            Title smallCities = documentary("small-cities", "Small Cities", 2024, 7.9f, 0xFF5C6B3A, 0xFF1D2312, 99,
                    "Eight towns of under ten thousand people, and the one shop each of them still needs.",
                    88, "https://sample.invalid/small-cities.m3u8");
            ladder(smallCities, "https://sample.invalid/small-cities");
            genres(smallCities, "documentary");
            List<Title> documentary = new ArrayList<>();
            // The same Quiet Stone object already sits in the featured category, so both
            // categories share its episodes and progress.
            documentary.add(quietStone);
            documentary.add(smallCities);
            out.add(new Category("documentary", "Documentary", documentary));

            Title orbit = series("orbit", "Orbit", 2025, 8.2f, 0xFF2E4B7A, 0xFF0B1322, 133,
                    "A station crew keeps receiving their own distress call, two minutes ahead of schedule.",
                    2, 6, 51, "https://sample.invalid/orbit");
            ladder(orbit, "https://sample.invalid/orbit");
            genres(orbit, "scifi", "thriller");
            people(orbit, "L. Ferreira", "Amara Odiase", "Jun Park");
            Title toTheNorth = film("to-the-north", "To the North", 2023, 7.5f, 0xFF4A5F7A, 0xFF141B22, 77,
                    "The last flight out of a town that is being erased from the map.",
                    104, "https://sample.invalid/to-the-north.m3u8");
            ladder(toTheNorth, "https://sample.invalid/to-the-north");
            genres(toTheNorth, "scifi", "drama");
            people(toTheNorth, "Y. Lindqvist", "Pia Sand");
            List<Title> scifi = new ArrayList<>();
            scifi.add(orbit);
            scifi.add(toTheNorth);
            out.add(new Category("scifi", "Sci-Fi", scifi));

            Title liveRoom = documentary("live-room", "Live Room", 2024, 8.0f, 0xFF6B3B8A, 0xFF23102E, 144,
                    "Six bands, one room, no overdubs.",
                    62, "https://sample.invalid/live-room.m3u8");
            ladder(liveRoom, "https://sample.invalid/live-room");
            genres(liveRoom, "documentary", "music");
            Title firstTake = film("first-take", "First Take", 2025, 7.3f, 0xFF8A6A1F, 0xFF2E230B, 122,
                    "A session drummer's week at the end of a thirty-year career.",
                    96, "https://sample.invalid/first-take.m3u8");
            ladder(firstTake, "https://sample.invalid/first-take");
            genres(firstTake, "music", "drama");
            List<Title> music = new ArrayList<>();
            music.add(liveRoom);
            music.add(firstTake);
            out.add(new Category("music", "Music", music));

            // Five categories are returned, in the order featured, drama, documentary, sci-fi,
            // music.
            return out;
        }
    }
}
