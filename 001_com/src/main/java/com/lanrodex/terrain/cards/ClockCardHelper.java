/*
 * Builds clock data for a set of cities. ClockEntry takes an index and reads a time zone ID and a
 * display name from two arrays at that same index. It takes the current time in that zone with
 * Joda-Time. From that single instant it derives date and time text, a day/night flag, and hand
 * angles written as CSS-style rotate strings. getClockData is the entry point: it builds one entry
 * per requested index and stores the list in a static field shared by every helper. ClockEntry is
 * a non-static inner class, so entries can only be created through an enclosing ClockCardHelper
 * instance.
 */
package com.lanrodex.terrain.cards;

import android.content.Context;

import com.lanrodex.dash.sdk.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds a context and the last list of clocks built. Each entry is built fresh on request rather
 * than cached per city.
 */
public class ClockCardHelper {

    /**
     * Set once by the constructor and held for the lifetime of the helper.
     */
    private Context mContext;
    private static final String TAG = ClockCardHelper.class.getSimpleName();
    /**
     * Static, so it is shared by every ClockCardHelper instance and replaced by whichever instance
     * called getClockData last. It stays null until the first call completes.
     */
    private static List<ClockEntry> mClocks;

    public static final int NO_LIMIT = -1;

    public static final int MAX_Clocks = 9;

    /**
     * Maximum number of characters getCity returns. Longer names are cut to this length, so "Abu
     * Dhabi" (nine characters) becomes "Abu Dhab".
     */
    public static final int CITYNAME_LENGTH = 8;

    /**
     * Instance initializer, so every new helper copies Joda's set of known zone IDs into an array
     * at construction time. Element order follows the set's iteration order, and it is the same
     * source that getListTimeZones returns as a set.
     */
    public Object[] x = DateTimeZone.getAvailableIDs().toArray();

    /**
     * A snapshot of one city's clock. All values come from the single DateTime captured in the
     * constructor, so the entry does not advance as real time passes; a new entry must be built to
     * show a later time.
     */
    public class ClockEntry {

        /**
         * Cached values filled in by the constructor. Only toString reads them directly; the
         * getters below recompute from dt instead of returning these fields.
         */
        private String time;
        private String date;
        private String city;
        private int month;
        private int dayOfMonth;
        private int dayOfWeek;
        private String light_dark;
        private int hour;
        private int minute;
        private String am_pm;
        /**
         * Hand angles in degrees (hdegree, mdegree) and the matching rotate strings, computed once
         * so a caller can read them without recomputing.
         */
        private int hdegree;
        private String hrotate;
        private int mdegree;
        private String mrotate;

        /**
         * Package-private. The constructor must assign dt before calling any getter, because every
         * getter except getCity and getTZ reads it.
         */
        DateTimeZone zone;
        DateTime dt;

        @Override
        public String toString() {
            // Uses the cached 24-hour hour and an unpadded minute. At 14:05 in Paris this gives
            // "Paris: 14.5".
            return city + ": " + hour + "." + minute;
        }

        /**
         * The id must be a valid index into both the city array and the zone array; otherwise the
         * lookup throws ArrayIndexOutOfBoundsException. DateTimeZone.forID throws
         * IllegalArgumentException for an ID Joda does not recognise, and then no entry is
         * created.
         */
        public ClockEntry(int id) {

            // getTZ is called here and again on the next line; both calls index the same array and
            // return the same string.
            Log.d(TAG, "timezone is " + getTZ(id));

            zone = DateTimeZone.forID(getTZ(id));
            // Captures the current system instant, expressed in the chosen zone. This is the only
            // read of the clock, so every derived field agrees with every other.
            dt = new DateTime(zone);

            // The name comes from a separate array at the same index, so the two arrays must keep
            // matching order for a name to sit beside its own zone.
            city = getCity(id);

            // Besides returning the text, getDate assigns month, dayOfWeek and dayOfMonth from the
            // DateTime it is given.
            date = getDate(dt);
            // getTime also assigns hour and minute. Its AM/PM suffix reads the dt field, which
            // here is the same object as the argument.
            time = getTime(dt);

            /**
             * fill up all other fields
             */

            month = getMonth();
            // These reassign fields that getDate and getTime already set. The values are identical
            // because both read the same dt.
            dayOfWeek = getDayOfWeek();
            dayOfMonth = getDayOfMonth();
            hour = getHour();
            minute = getMinutes();
            am_pm = getAMPM();
            light_dark = getLightOrDark();

            // getHrotate and getMrotate call getHdegree and getMdegree again rather than reusing
            // hdegree and mdegree; the results match because dt does not change.
            hdegree = getHdegree();
            hrotate = getHrotate();
            mdegree = getMdegree();
            mrotate = getMrotate();
            // Debug logging only; the getHour and getMinutes calls here recompute values without
            // storing them.
            Log.d(TAG, "City: " + city + " Date: " + date + " Time: " + time);
            Log.d(TAG, "hrotate: " + hrotate);
            Log.d(TAG, "mrotate: " + mrotate);
            Log.d(TAG, "Hour: " + getHour());
            Log.d(TAG, "Minute: " + getMinutes());
        }



        // Hour hand angle: 30 degrees per hour plus half a degree per minute.
        public int getHdegree() {
            // Hour 12 is kept as 12 while every other hour is reduced mod 12. Examples: 12:30
            // gives 30*12 + 30/2 = 375; 15:40 gives 3*30 + 20 = 110; 0:30 gives 0 + 15 = 15.
            int dialHour;

            if (getHour() == 12) {
                dialHour = getHour();
            }
            else {
                dialHour = getHour()%12;
            }

            // Integer division drops odd minutes, so the hour hand moves in whole-degree steps
            // every two minutes: 45 minutes adds 22, not 22.5.
            return ( 30 * dialHour ) + (getMinutes()/2) ;

        }

        /**
         * This function returns HRotate Value in a string.
         */
        public String getHrotate() {

            // Wraps the hour angle in CSS transform syntax, for example 110 becomes
            // "rotate(110deg)".
            return "rotate(" + getHdegree() + "deg)";

        }

        public int getMdegree() {
            // Six degrees per minute gives 0 to 354 over an hour. Seconds are ignored, so the
            // minute hand jumps once per minute.
            return 6 * getMinutes();
        }

        /**
         * Same format as getHrotate. Minute 40 gives "rotate(240deg)".
         */
        public String getMrotate() {

            return "rotate(" + getMdegree() + "deg)";

        }

        /**
         * The parameter shadows the dt field, and this method reads only the argument. It also
         * writes month, dayOfWeek and dayOfMonth as a side effect.
         */
        public String getDate(DateTime dt) {

            month = dt.getMonthOfYear();

            dayOfWeek = dt.getDayOfWeek();
            Log.d(TAG ,"day of Week is "  + dayOfWeek);
            dayOfMonth = dt.getDayOfMonth();
            Log.d(TAG ,"dayOfMonth is "  + dayOfMonth);

            String month_code[] = {"JAN", "FEB", "MAR", "APRIL", "MAY", "JUN", "JUL", "AUG", "SEPT", "OCT", "NOV", "DEC"};
            String day_code[] = {"MON", "TUE", "WED", "THUR", "FRI", "SAT", "SUN"};


            // Joda numbers weekdays 1 (Monday) to 7 (Sunday) and months 1 to 12, so subtracting
            // one gives the array index. A Thursday on March 5 gives dayOfWeek 4 and month 3, so
            // the result is "THUR MAR 5". The abbreviations are not all the same length.
            return day_code[dayOfWeek -1] + " " + month_code[month - 1] + " " + dayOfMonth;

        }

        /**
         * Produces 12-hour text with a zero-padded minute and no space before the suffix. For
         * example, 0:07 becomes "12:07AM" and 15:40 becomes "3:40PM". It assigns the hour and
         * minute fields as it goes.
         */
        public String getTime(DateTime dt) {


            hour = dt.getHourOfDay();
            minute = dt.getMinuteOfHour();
            // Despite its name this is an int. Hours 0 and 12 both map to 12, so the display runs
            // from 1 to 12 and never shows 0.
            int hourString = (hour % 12 == 0)? 12 : hour % 12;

            // The suffix comes from getAMPM, which reads the dt field, not the parameter, so both
            // must refer to the same instant for the text to agree.
            return hourString + ":" + ((minute < 10) ? "0" + minute : "" + minute ) + getAMPM();
        }

        /**
         * This getter and the four after it read the dt field directly, so they are only
         * meaningful after the constructor has assigned it.
         */
        public int getMonth() {
            return dt.getMonthOfYear();
        }

        public int getDayOfWeek() {
            return dt.getDayOfWeek();
        }

        public int getDayOfMonth() {
            return dt.getDayOfMonth();
        }

        public int getHour() {
            return dt.getHourOfDay();
        }

        public int getMinutes() {
            return dt.getMinuteOfHour();
        }

        public String getAMPM() {
            // Uses the 24-hour value: hours 12 to 23 are PM and 0 to 11 are AM, so noon is "PM"
            // and midnight is "AM".
            return ((getHour() >= 12) ? "PM" : "AM");
        }

        public String getLightOrDark() {
            int hour = getHour();

            // Hours 0 to 5 and 18 to 23 are "dark", and 6 to 17 are "light". So 5:59 is dark and
            // 6:00 is light; minutes never affect the result.
            return (((hour >= 0 && hour <= 5) || hour >= 18)?"dark":"light");
        }


        /**
         * The array is rebuilt on every call and indexed by position, matching the same position
         * in getTZ. Some names appear more than once (Kingston, San Jose, St. Johns), so an index,
         * not a name, identifies a city.
         */
        public String getCity(int id) {
            String[] cities = {
                "Abidjan",
                "Abu Dhabi",
                "Accra",
                "Addis Ababa",
                "Adelaide",
                "Alaska",
                "Algiers",
                "Almaty",
                "Ambon",
                "Amman",
                "Amsterdam",
                "Anadyr",
                "Anchorage",
                "Ankara",
                "Antananarivo",
                "Ashgabat",
                "Asmara",
                "Astana",
                "Asuncion",
                "Athens",
                "Atlanta",
                "Auckland",
                "Austin",
                "Azores",
                "Baghdad",
                "Baku",
                "Baltimore",
                "Bamako",
                "Bangalore",
                "Bangkok",
                "Bangui",
                "Barcelona",
                "Bari",
                "Basse-Terre",
                "Beijing",
                "Beirut",
                "Belgrade",
                "Belize City",
                "Berlin",
                "Bern",
                "Bishekek",
                "Bissau",
                "Bogota",
                "Bologna",
                "Boston",
                "Brasilia",
                "Bratislava",
                "Bridgetown",
                "Brisbane",
                "Brussels",
                "Bucharest",
                "Budapest",
                "Buenos Aires",
                "Cairo",
                "Calgary",
                "Canary Islands",
                "Canberra",
                "Cape Town",
                "Caracas",
                "Cardiff",
                "Casablanca",
                "Catanzaro",
                "Cayenne",
                "Charlotte",
                "Charlotte Amalie",
                "Chelyabinsk",
                "Chennai",
                "Chicago",
                "Chisinau",
                "Chita",
                "Cleveland",
                "Colombo",
                "Columbus",
                "Conakry",
                "Copenhagen",
                "Cork",
                "Crotone",
                "Dakar",
                "Dallas",
                "Damascus",
                "Dar es Salaam",
                "Darwin",
                "Delhi",
                "Denpasar",
                "Denver",
                "Detroit",
                "Dhaka",
                "Diego Garcia",
                "Djibouti",
                "Doha",
                "Douala",
                "Dubai",
                "Dublin",
                "Dushanbe",
                "Easter Island",
                "Edinburgh",
                "El Paso",
                "Fernando de Noronha",
                "Florence",
                "Fort-de-France",
                "Freetown",
                "Gaborone",
                "Galapagos Islands",
                "Geneva",
                "Genoa",
                "George Town",
                "Grytviken",
                "Guam",
                "Guangzhou",
                "Guatemala City",
                "Gustavia",
                "Ha Noi",
                "Haikou",
                "Halifax",
                "Hamburg",
                "Harare",
                "Havana",
                "Hawaii",
                "Helsinki",
                "Ho Chi Minh City",
                "Hobart",
                "Hong Kong",
                "Honolulu",
                "Houston",
                "Hovd",
                "Hyderabad",
                "Indianapolis",
                "Irkutsk",
                "Islamabad",
                "Istanbul",
                "Izhevsk",
                "Jakarta",
                "Jeddah",
                "Jerusalem",
                "Johannesburg",
                "Kabul",
                "Kalinigrad",
                "Kamchatka",
                "Kampala",
                "Karachi",
                "Kathmandu",
                "Khabarovsk",
                "Kharkiv",
                "Khartoum",
                "Kingston",
                "Kingston",
                "Kinshasa",
                "Kolkata",
                "Krasnoyarsk",
                "Kuala Lumpur",
                "Kuwait City",
                "Kyiv",
                "La Paz",
                "Lagos",
                "Las Vegas",
                "Lima",
                "Lisbon",
                "Ljublijana",
                "London",
                "Los Angeles",
                "Louisville",
                "Luanda",
                "Lubumbashi",
                "Lusaka",
                "Luxembourg",
                "Lviv",
                "Macau",
                "Madrid",
                "Magadan",
                "Malabo",
                "Male",
                "Mamoudzou",
                "Managua",
                "Manama",
                "Manila",
                "Maputo",
                "Marigot",
                "Mazatlan",
                "Mecca",
                "Melbourne",
                "Memphis",
                "Messina",
                "Mexico City",
                "Miami",
                "Mid-Atlantic",
                "Midway",
                "Milan",
                "Milwaukee",
                "Minsk",
                "Mogadishu",
                "Monrovia",
                "Montevideo",
                "Montreal",
                "Moscow",
                "Mumbai",
                "Munich",
                "Muscat",
                "NDjamena",
                "Nairobi",
                "Naples",
                "Naters",
                "New York",
                "Newfoundland",
                "Niamey",
                "Nouakchott",
                "Noumea",
                "Novokuznetsk",
                "Novosibirsk",
                "Nukualofa",
                "Nuuk",
                "Omsk",
                "Osaka",
                "Oslo",
                "Ottawa",
                "Ouagadougou",
                "Pago Pago",
                "Palermo",
                "Panama City",
                "Paramaribo",
                "Paris",
                "Perm",
                "Perth",
                "Petropavlovsk-Pamchatsky",
                "Philadelphia",
                "Phnom Penh",
                "Phoenix",
                "Podgorica",
                "Ponta Delgada",
                "Port Louis",
                "Port-au-Prince",
                "Portland",
                "Prague",
                "Pyongyang",
                "Quito",
                "Rabat",
                "Recife",
                "Regina",
                "Reykjavik",
                "Riga",
                "Rio de Janeiro",
                "Riyadh",
                "Rome",
                "Saint-Denis",
                "Saint-Pierre",
                "Samara",
                "San Antonio",
                "San Diego",
                "San Francisco",
                "San Jose",
                "San Jose",
                "San Juan",
                "San Marino",
                "San Salvador",
                "Sanaa",
                "Santiago",
                "Santo Domingo",
                "Sao Paulo",
                "Seattle",
                "Seoul",
                "Shanghai",
                "Shenzhen",
                "Singapore",
                "Skopje",
                "Sofia",
                "St. Johns",
                "St. Johns",
                "St. Petersburg",
                "Stockholm",
                "Suva",
                "Sydney",
                "Tahiti",
                "Taipei",
                "Tallinn",
                "Tarawa",
                "Tashkent",
                "Tbilisi",
                "Tegucigalpa",
                "Tehran",
                "The Settlement",
                "Tianjin",
                "Tijuana",
                "Tokyo",
                "Toronto",
                "Tripoli",
                "Tunis",
                "Turin",
                "Ufa",
                "Ulanbator",
                "Vaduz",
                "Valletta",
                "Vancouver",
                "Verona",
                "Victoria",
                "Vienna",
                "Vilnius",
                "Vladivostok",
                "Volgograd",
                "Warsaw",
                "Washington DC",
                "Wellington",
                "Winnipeg",
                "Yakutsk",
                "Yamoussoukro",
                "Yangon",
                "Yaounde",
                "Yekaterinburg",
                "Yerevan",
                "Yuzhno-Sakhalinsk",
                "Zagreb",
                "Zurich"};
            // Names longer than CITYNAME_LENGTH are cut to their first eight characters, and
            // shorter names are returned whole. "Bangalore" becomes "Bangalor", while "Accra" is
            // unchanged.
            return (cities[id].length() > CITYNAME_LENGTH && cities[id] != null ? cities[id].substring(0, CITYNAME_LENGTH) : cities[id]);

        }

        /**
         * Returns the zone ID for the city at the same index in getCity. Entries mix region IDs,
         * which follow daylight-saving rules, with fixed-offset Etc IDs. Under the POSIX
         * convention those Etc IDs have an inverted sign, so "Etc/GMT-6" is six hours ahead of
         * UTC. Several indexes share one zone, for example the New York entries.
         */
        public String getTZ(int id) {
            String tz[] = {
                "Africa/Abidjan",
                "Asia/Dubai",
                "Africa/Accra",
                "Africa/Addis_Ababa",
                "Australia/Adelaide",
                "America/Anchorage",
                "Africa/Algiers",
                "Asia/Almaty",
                "Pacific/Palau",
                "Asia/Amman",
                "Europe/Amsterdam",
                "Asia/Anadyr",
                "America/Anchorage",
                "Europe/Istanbul",
                "Indian/Antananarivo",
                "Asia/Ashgabat",
                "Africa/Asmara",
                "Etc/GMT-6",
                "America/Asuncion",
                "Europe/Athens",
                "America/New_York",
                "Pacific/Auckland",
                "America/Monterrey",
                "Atlantic/Azores",
                "Asia/Baghdad",
                "Asia/Baku",
                "America/New_York",
                "Africa/Bamako",
                "Asia/Kolkata",
                "Asia/Bangkok",
                "Africa/Bangui",
                "Europe/Madrid",
                "Europe/Rome",
                "Etc/GMT+4",
                "Etc/GMT-8",
                "Asia/Beirut",
                "Europe/Belgrade",
                "Etc/GMT+6",
                "Europe/Berlin",
                "Europe/Zurich",
                "Etc/GMT-6",
                "Africa/Bissau",
                "America/Bogota",
                "Europe/Rome",
                "America/New_York",
                "America/Sao_Paulo",
                "Europe/Vienna",
                "Etc/GMT+4",
                "Australia/Brisbane",
                "Europe/Brussels",
                "Europe/Bucharest",
                "Europe/Budapest",
                "America/Argentina/Buenos_Aires",
                "Africa/Cairo",
                "America/Edmonton",
                "Atlantic/Canary",
                "Australia/Sydney",
                "Etc/GMT-2",
                "America/Caracas",
                "Europe/London",
                "Africa/Casablanca",
                "Europe/Malta",
                "America/Cayenne",
                "America/New_York",
                "Etc/GMT+4",
                "Etc/GMT-6",
                "Asia/Kolkata",
                "America/Chicago",
                "Europe/Chisinau",
                "Etc/GMT-10",
                "America/New_York",
                "Asia/Colombo",
                "America/New_York",
                "Africa/Conakry",
                "Europe/Copenhagen",
                "Atlantic/Madeira",
                "Europe/Monaco",
                "Africa/Dakar",
                "America/Monterrey",
                "Asia/Damascus",
                "Africa/Dar_es_Salaam",
                "Australia/Darwin",
                "Asia/Kolkata",
                "Etc/GMT-8",
                "America/Denver",
                "America/Detroit",
                "Asia/Dhaka",
                "Etc/GMT-6",
                "Africa/Djibouti",
                "Etc/GMT-3",
                "Africa/Douala",
                "Asia/Dubai",
                "Europe/Dublin",
                "Asia/Dushanbe",
                "Pacific/Easter",
                "Europe/London",
                "America/Denver",
                "America/Noronha",
                "Europe/Vienna",
                "Etc/GMT+4",
                "Africa/Freetown",
                "Africa/Gaborone",
                "Pacific/Galapagos",
                "Europe/Monaco",
                "Europe/Monaco",
                "Etc/GMT+4",
                "Atlantic/South_Georgia",
                "Pacific/Guam",
                "Etc/GMT-8",
                "America/Guatemala",
                "Etc/GMT+4",
                "Etc/GMT-7",
                "Etc/GMT-8",
                "America/Halifax",
                "Europe/Berlin",
                "Africa/Harare",
                "America/Havana",
                "Pacific/Honolulu",
                "Europe/Helsinki",
                "Etc/GMT-7",
                "Australia/Hobart",
                "Asia/Hong_Kong",
                "Pacific/Honolulu",
                "America/Monterrey",
                "Asia/Hovd",
                "Asia/Kolkata",
                "America/Indiana/Indianapolis",
                "Asia/Irkutsk",
                "Etc/GMT-5",
                "Europe/Istanbul",
                "Europe/Moscow",
                "Asia/Jakarta",
                "Asia/Qatar",
                "Asia/Jerusalem",
                "Africa/Johannesburg",
                "Asia/Kabul",
                "Europe/Moscow",
                "Asia/Kamchatka",
                "Africa/Kampala",
                "Asia/Karachi",
                "Asia/Kathmandu",
                "Asia/Khabarovsk",
                "Europe/Zaporozhye",
                "Africa/Khartoum",
                "America/Toronto",
                "America/Jamaica",
                "Africa/Kinshasa",
                "Asia/Kolkata",
                "Asia/Krasnoyarsk",
                "Asia/Kuala_Lumpur",
                "Asia/Kuwait",
                "Europe/Zaporozhye",
                "America/La_Paz",
                "Africa/Lagos",
                "America/Los_Angeles",
                "America/Lima",
                "Europe/Lisbon",
                "Europe/Ljubljana",
                "Europe/London",
                "America/Los_Angeles",
                "America/Kentucky/Louisville",
                "Africa/Luanda",
                "Africa/Lubumbashi",
                "Africa/Lusaka",
                "Europe/Luxembourg",
                "Europe/Budapest",
                "Asia/Macau",
                "Europe/Madrid",
                "Asia/Magadan",
                "Africa/Malabo",
                "Indian/Maldives",
                "Indian/Mayotte",
                "America/Managua",
                "Asia/Bahrain",
                "Asia/Manila",
                "Africa/Maputo",
                "America/Guadeloupe",
                "America/Mazatlan",
                "Asia/Qatar",
                "Australia/Melbourne",
                "America/Chicago",
                "Europe/Malta",
                "America/Mexico_City",
                "America/New_York",
                "Atlantic/South_Georgia",
                "Pacific/Midway",
                "Europe/Rome",
                "America/Chicago",
                "Europe/Minsk",
                "Africa/Mogadishu",
                "Africa/Monrovia",
                "America/Montevideo",
                "America/Montreal",
                "Europe/Moscow",
                "Asia/Kolkata",
                "Europe/Berlin",
                "Asia/Muscat",
                "Africa/Lagos",
                "Africa/Nairobi",
                "Europe/Rome",
                "Europe/Zurich",
                "America/New_York",
                "America/St_Johns",
                "Africa/Niamey",
                "Africa/Nouakchott",
                "Pacific/Noumea",
                "Asia/Novokuznetsk",
                "Asia/Novosibirsk",
                "Pacific/Tongatapu",
                "America/Godthab",
                "Asia/Omsk",
                "Asia/Tokyo",
                "Europe/Oslo",
                "America/Toronto",
                "Africa/Ouagadougou",
                "Pacific/Pago_Pago",
                "Europe/Rome",
                "America/Panama",
                "America/Paramaribo",
                "Europe/Paris",
                "Europe/Moscow",
                "Australia/Perth",
                "Asia/Kamchatka",
                "America/New_York",
                "Asia/Phnom_Penh",
                "America/Phoenix",
                "Europe/Tirane",
                "Europe/Lisbon",
                "Indian/Mauritius",
                "America/Port-au-Prince",
                "America/Los_Angeles",
                "Europe/Prague",
                "Asia/Pyongyang",
                "Etc/GMT+5",
                "Africa/Casablanca",
                "America/Recife",
                "America/Regina",
                "Atlantic/Reykjavik",
                "Europe/Riga",
                "America/Sao_Paulo",
                "Asia/Riyadh",
                "Europe/Rome",
                "Europe/Paris",
                "America/Miquelon",
                "Europe/Samara",
                "America/Monterrey",
                "America/Los_Angeles",
                "America/Los_Angeles",
                "America/Costa_Rica",
                "America/Los_Angeles",
                "America/Argentina/San_Juan",
                "Europe/Rome",
                "America/El_Salvador",
                "Asia/Qatar",
                "America/Santiago",
                "America/Santo_Domingo",
                "America/Sao_Paulo",
                "America/Los_Angeles",
                "Asia/Seoul",
                "Asia/Shanghai",
                "Asia/Hong_Kong",
                "Asia/Singapore",
                "Europe/Tirane",
                "Europe/Sofia",
                "Etc/GMT+4",
                "America/St_Johns",
                "America/New_York",
                "Europe/Stockholm",
                "Pacific/Fiji",
                "Australia/Sydney",
                "Pacific/Tahiti",
                "Asia/Taipei",
                "Europe/Tallinn",
                "Pacific/Tarawa",
                "Asia/Tashkent",
                "Asia/Tbilisi",
                "America/Tegucigalpa",
                "Asia/Tehran",
                "Etc/GMT+4",
                "Asia/Shanghai",
                "America/Tijuana",
                "Asia/Tokyo",
                "America/Toronto",
                "Africa/Tripoli",
                "Africa/Tunis",
                "Europe/Monaco",
                "Europe/Moscow",
                "Asia/Ulaanbaatar",
                "Europe/Vaduz",
                "Europe/Malta",
                "America/Vancouver",
                "Europe/Rome",
                "Etc/GMT-4",
                "Europe/Vienna",
                "Europe/Vilnius",
                "Asia/Vladivostok",
                "Europe/Volgograd",
                "Europe/Warsaw",
                "America/New_York",
                "Etc/GMT-12",
                "America/Winnipeg",
                "Asia/Yakutsk",
                "Africa/Accra",
                "Asia/Rangoon",
                "Etc/GMT-1",
                "Asia/Yekaterinburg",
                "Asia/Yerevan",
                "Etc/GMT-11",
                "Europe/Belgrade",
                "Europe/Zurich"
            };

            // An index outside the array throws ArrayIndexOutOfBoundsException, which the
            // ClockEntry constructor does not catch.
            return tz[id];
        }

        /**
         * Package-private table indexed the same way as getTZ and getCity. It holds mostly
         * fixed-offset Etc IDs, which carry no daylight-saving rules, so a zone built from one
         * keeps the same offset all year. The constructor uses getTZ, not this method.
         */
        String getTZCorrect(int id) {

            String tz[] = {
                "Etc/GMT",
                "Etc/GMT-4",
                "Etc/GMT",
                "Etc/GMT-3",
                "Australia/Darwin",
                "Etc/GMT+9",
                "Etc/GMT-1",
                "Etc/GMT-6",
                "Etc/GMT-9",
                "Etc/GMT-2",
                "Etc/GMT-1",
                "Etc/GMT-12",
                "Etc/GMT+9",
                "Etc/GMT-2",
                "Etc/GMT-3",
                "Etc/GMT-5",
                "Etc/GMT-3",
                "Etc/GMT-6",
                "Etc/GMT+4",
                "Etc/GMT-2",
                "Etc/GMT+5",
                "Etc/GMT-12",
                "Etc/GMT+6",
                "Etc/GMT+1",
                "Etc/GMT-3",
                "Etc/GMT-4",
                "Etc/GMT+5",
                "Etc/GMT",
                "Asia/Kolkata",
                "Etc/GMT-7",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT+4",
                "Etc/GMT-8",
                "Etc/GMT-2",
                "Etc/GMT-1",
                "Etc/GMT+6",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT-6",
                "Etc/GMT",
                "Etc/GMT+5",
                "Etc/GMT-1",
                "Etc/GMT+5",
                "Etc/GMT+3",
                "Etc/GMT-1",
                "Etc/GMT+4",
                "Etc/GMT-10",
                "Etc/GMT-1",
                "Etc/GMT-2",
                "Etc/GMT-1",
                "Etc/GMT+3",
                "Etc/GMT-2",
                "Etc/GMT+7",
                "Etc/GMT",
                "Etc/GMT-10",
                "Etc/GMT-2",
                "Asia/Kabul",
                "Etc/GMT",
                "Etc/GMT",
                "Etc/GMT-1",
                "Etc/GMT+3",
                "Etc/GMT+5",
                "Etc/GMT+4",
                "Etc/GMT-6",
                "Asia/Kolkata",
                "Etc/GMT+6",
                "Etc/GMT-2",
                "Etc/GMT-10",
                "Etc/GMT+5",
                "Asia/Kolkata",
                "Etc/GMT+5",
                "Etc/GMT",
                "Etc/GMT-1",
                "Etc/GMT",
                "Etc/GMT-1",
                "Etc/GMT",
                "Etc/GMT+6",
                "Etc/GMT-2",
                "Etc/GMT-3",
                "Australia/Darwin",
                "Asia/Kolkata",
                "Etc/GMT-8",
                "Etc/GMT+7",
                "Etc/GMT+5",
                "Etc/GMT-6",
                "Etc/GMT-6",
                "Etc/GMT-3",
                "Etc/GMT-3",
                "Etc/GMT-1",
                "Etc/GMT-4",
                "Etc/GMT",
                "Etc/GMT-5",
                "Etc/GMT+6",
                "Etc/GMT",
                "Etc/GMT+7",
                "Etc/GMT+2",
                "Etc/GMT-1",
                "Etc/GMT+4",
                "Etc/GMT",
                "Etc/GMT-2",
                "Etc/GMT+6",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT+4",
                "Etc/GMT+2",
                "Etc/GMT-10",
                "Etc/GMT-8",
                "Etc/GMT+6",
                "Etc/GMT+4",
                "Etc/GMT-7",
                "Etc/GMT-8",
                "Etc/GMT+4",
                "Etc/GMT-1",
                "Etc/GMT-2",
                "Etc/GMT+5",
                "Etc/GMT+10",
                "Etc/GMT-2",
                "Etc/GMT-7",
                "Etc/GMT-10",
                "Etc/GMT-8",
                "Etc/GMT+10",
                "Etc/GMT+6",
                "Etc/GMT-7",
                "Asia/Kolkata",
                "Etc/GMT+5",
                "Etc/GMT-9",
                "Etc/GMT-5",
                "Etc/GMT-2",
                "Etc/GMT-4",
                "Etc/GMT-7",
                "Etc/GMT-3",
                "Etc/GMT-2",
                "Etc/GMT-2",
                "Asia/Kabul",
                "Etc/GMT-3",
                "Etc/GMT-12",
                "Etc/GMT-3",
                "Etc/GMT-5",
                "Asia/Kathmandu",
                "Etc/GMT-11",
                "Etc/GMT-2",
                "Etc/GMT-3",
                "Etc/GMT+5",
                "Etc/GMT+5",
                "Etc/GMT-1",
                "Asia/Kolkata",
                "Etc/GMT-8",
                "Etc/GMT-8",
                "Etc/GMT-3",
                "Etc/GMT-2",
                "Etc/GMT+4",
                "Etc/GMT-1",
                "Etc/GMT+8",
                "Etc/GMT+5",
                "Etc/GMT",
                "Etc/GMT-1",
                "Etc/GMT",
                "Etc/GMT+8",
                "Etc/GMT+5",
                "Etc/GMT-1",
                "Etc/GMT-2",
                "Etc/GMT-2",
                "Etc/GMT-1",
                "Etc/GMT-2",
                "Etc/GMT-8",
                "Etc/GMT-1",
                "Etc/GMT-12",
                "Etc/GMT-1",
                "Etc/GMT-5",
                "Etc/GMT-3",
                "Etc/GMT+6",
                "Etc/GMT-3",
                "Etc/GMT-8",
                "Etc/GMT-2",
                "Etc/GMT+4",
                "Etc/GMT+7",
                "Etc/GMT-3",
                "Etc/GMT-10",
                "Etc/GMT+6",
                "Etc/GMT-1",
                "Etc/GMT+6",
                "Etc/GMT+5",
                "Etc/GMT+2",
                "Etc/GMT+11",
                "Etc/GMT-1",
                "Etc/GMT+6",
                "Etc/GMT-3",
                "Etc/GMT-3",
                "Etc/GMT",
                "Etc/GMT+3",
                "Etc/GMT+5",
                "Etc/GMT-4",
                "Asia/Kolkata",
                "Etc/GMT-1",
                "Etc/GMT-4",
                "Etc/GMT-1",
                "Etc/GMT-3",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT+5",
                "America/St_Johns",
                "Etc/GMT-1",
                "Etc/GMT",
                "Etc/GMT-11",
                "Etc/GMT-7",
                "Etc/GMT-7",
                "Etc/GMT-13",
                "Etc/GMT+3",
                "Etc/GMT-7",
                "Etc/GMT-9",
                "Etc/GMT-1",
                "Etc/GMT+5",
                "Etc/GMT",
                "Etc/GMT+11",
                "Etc/GMT-1",
                "Etc/GMT+5",
                "Etc/GMT+3",
                "Etc/GMT-1",
                "Etc/GMT-6",
                "Etc/GMT-8",
                "Etc/GMT-12",
                "Etc/GMT+5",
                "Etc/GMT-7",
                "Etc/GMT+7",
                "Etc/GMT-1",
                "Etc/GMT+1",
                "Etc/GMT-4",
                "Etc/GMT+5",
                "Etc/GMT+8",
                "Etc/GMT-1",
                "Etc/GMT-9",
                "Etc/GMT+5",
                "Etc/GMT",
                "Etc/GMT+3",
                "Etc/GMT+6",
                "Etc/GMT",
                "Etc/GMT-2",
                "Etc/GMT+3",
                "Etc/GMT-3",
                "Etc/GMT-1",
                "Etc/GMT-4",
                "Etc/GMT-3",
                "Etc/GMT-4",
                "Etc/GMT+6",
                "Etc/GMT+8",
                "Etc/GMT+8",
                "Etc/GMT+6",
                "Etc/GMT+8",
                "Etc/GMT+4",
                "Etc/GMT-1",
                "Etc/GMT+6",
                "Etc/GMT-3",
                "Etc/GMT+4",
                "Etc/GMT+4",
                "Etc/GMT+3",
                "Etc/GMT+8",
                "Etc/GMT-9",
                "Etc/GMT-8",
                "Etc/GMT-8",
                "Etc/GMT-8",
                "Etc/GMT-1",
                "Etc/GMT-2",
                "Etc/GMT+4",
                "Asia/Tehram",
                "Etc/GMT-4",
                "Etc/GMT-1",
                "Etc/GMT-12",
                "Etc/GMT-10",
                "Etc/GMT+10",
                "Etc/GMT-8",
                "Etc/GMT-2",
                "Etc/GMT-12",
                "Etc/GMT-5",
                "Etc/GMT-4",
                "Etc/GMT+6",
                "Asia/Tehran",
                "Etc/GMT+4",
                "Etc/GMT-8",
                "Etc/GMT+8",
                "Etc/GMT-9",
                "Etc/GMT+5",
                "Etc/GMT-2",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT-6",
                "Etc/GMT-8",
                "Etc/GMT-1",
                "Etc/GMT-1",
                "Etc/GMT+8",
                "Etc/GMT-1",
                "Etc/GMT-4",
                "Etc/GMT-1",
                "Etc/GMT-2",
                "Etc/GMT-11",
                "Etc/GMT-4",
                "Etc/GMT-1",
                "Etc/GMT+5",
                "Etc/GMT-12",
                "Etc/GMT+6",
                "Etc/GMT-10",
                "Etc/GMT",
                "Asia/Rangoon",
                "Etc/GMT-1",
                "Etc/GMT-6",
                "Etc/GMT-4",
                "Etc/GMT-11",
                "Europe/Belgrade",
                "Europe/Zurich"
            };
            // Same bounds rule as getTZ: the id must lie within the array.
            return tz[id];
        }

    }


    /**
     * Construct a new ClockCardHelper.
     */
    public ClockCardHelper(Context context) {

        // The context is only stored here. The clock data itself is built from Joda-Time and the
        // system clock.
        mContext = context;
    }

    public Set<String> getListTimeZones() {

        // Returns Joda's set of recognised zone IDs directly. It is the same source the x field
        // copies into an array.
        return DateTimeZone.getAvailableIDs();
    }


    /**
     * Each call returns the list it builds, also kept as the static mClocks, which is shared by
     * all ClockCardHelper instances. Entries keep the order of id, duplicate ids produce separate
     * entries, and an empty array yields an empty list. Each entry reads the current time when it
     * is built.
     */
    public List<ClockEntry> getClockData(int id[]) {

        Log.d(TAG, "Adding Clocks");
        // A new list is built on every call, so a caller holding an earlier result keeps that
        // list.
        List<ClockEntry> clocks = new ArrayList<ClockEntry>();
        // A null array throws NullPointerException on the length read before any entry is built.
        for (int i = 0; i < id.length; i++) {
            Log.d(TAG, "Loop" + i);
            // The constructor can throw for a bad index or an unknown zone ID. The exception
            // leaves this method before the assignment below, so mClocks keeps its previous value
            // rather than a partial list.
            ClockEntry clock = new ClockEntry(id[i]);
            clocks.add(clock);
        }
        // Published only after every entry has been built successfully.
        mClocks = clocks;
        return clocks;
    }

}
