// Replacement for the UV and weather server the dial library calls (api.weather-data.example).
// It answers the three GET endpoints the app reads, computing every figure from the query and the
// current date: the sun's position (solarpositioning's SPA), a clear-sky UV index from it, burn
// minutes from the minimal erythemal dose of the Fitzpatrick skin type, the hours the UV index is
// 3 or more, a UTC offset from the longitude and a temperature from latitude, season and hour.
// Run it with `main` and a port, or start it in-process; the app finds it through the system
// property uvlens.api.
package weatherdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.e175.klaus.solarpositioning.SPA;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UVServer {
    /** Minimal erythemal dose in J/m² (erythemally weighted) of Fitzpatrick skin types I to VI. */
    private static final double[] MED = {200, 250, 300, 450, 600, 1000};
    /** One UV index unit is 0.025 W/m² of erythemally weighted irradiance. */
    private static final double UVI_UNIT = 0.025;
    private static final int MAX_BURN_MINUTES = 9999;
    private static final String[] DAY_ICONS = {"32", "30", "26", "12"};
    private static final String[] NIGHT_ICONS = {"31", "29", "26", "12"};
    private static final String[] DAY_WEATHER = {"Sunny", "Partly cloudy", "Cloudy", "Rain"};
    private static final String[] NIGHT_WEATHER = {"Clear", "Partly cloudy", "Cloudy", "Rain"};
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final HttpServer server;

    public UVServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/Forecast", exchange -> answer(exchange, "/api/Forecast"));
        server.createContext("/api/Forecast/WeatherForecast",
                exchange -> answer(exchange, "/api/Forecast/WeatherForecast"));
        server.createContext("/api/CurrentConditions/Weather",
                exchange -> answer(exchange, "/api/CurrentConditions/Weather"));
    }

    public static void main(String[] args) throws IOException {
        UVServer server = new UVServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("UV server on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String path) throws IOException {
        int status = 200;
        String body;
        try {
            if (!exchange.getRequestURI().getPath().equals(path) || !exchange.getRequestMethod().equals("GET")) {
                status = 404;
                body = "{}";
            } else {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                double latitude = Double.parseDouble(query.get("latitude"));
                double longitude = Double.parseDouble(query.get("longitude"));
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
                    throw new IllegalArgumentException("coordinates out of range");
                Instant now = Instant.now();
                if (path.equals("/api/Forecast")) {
                    String skin = query.get("skinType");
                    body = forecast(latitude, longitude, skin == null ? 0 : Integer.parseInt(skin), now).toString();
                } else if (path.equals("/api/Forecast/WeatherForecast")) {
                    body = weatherForecast(latitude, longitude, now).toString();
                } else {
                    body = weather(latitude, longitude, now).toString();
                }
            }
        } catch (RuntimeException | JSONException e) {
            status = 400;
            body = "{\"Message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Whole hours east of UTC, from the longitude. */
    static int utcOffsetHours(double longitude) {
        return (int) Math.round(longitude / 15);
    }

    /**
     * The latest local 06:00 at or before now, in UTC: hour 0 of every forecast array, as
     * TimeManager.getDecimalIndex maps local 06:00 to index 0.
     */
    static ZonedDateTime startTime(double longitude, Instant now) {
        ZoneOffset zone = ZoneOffset.ofHours(utcOffsetHours(longitude));
        ZonedDateTime local = now.atZone(zone).truncatedTo(ChronoUnit.HOURS).withHour(6);
        if (local.toInstant().isAfter(now))
            local = local.minusDays(1);
        return local.withZoneSameInstant(ZoneOffset.UTC);
    }

    /** The local date of StartTime plus the given days. */
    static LocalDate localDate(ZonedDateTime start, double longitude, int days) {
        return start.withZoneSameInstant(ZoneOffset.ofHours(utcOffsetHours(longitude))).toLocalDate().plusDays(days);
    }

    /** Clear-sky UV index from the solar zenith angle: 12.5 times cos(zenith) to the power 2.42. */
    static double uvIndex(double latitude, double longitude, ZonedDateTime time) {
        double zenith = SPA.calculateSolarPosition(time, latitude, longitude, 0, 69).zenithAngle();
        if (zenith >= 90) return 0;
        return 12.5 * Math.pow(Math.cos(Math.toRadians(zenith)), 2.42);
    }

    /** Minutes until the skin type's minimal erythemal dose is reached at this UV index. */
    static int burnMinutes(double uvIndex, int skinType) {
        double med = MED[Math.min(Math.max(skinType, 1), MED.length) - 1];
        if (uvIndex <= 0) return MAX_BURN_MINUTES;
        return (int) Math.min(MAX_BURN_MINUTES, Math.round(med / (uvIndex * UVI_UNIT * 60)));
    }

    static JSONObject forecast(double latitude, double longitude, int skinType, Instant now) throws JSONException {
        ZonedDateTime start = startTime(longitude, now);
        JSONArray days = new JSONArray();
        for (int day = 0; day < 2; day++) {
            ZonedDateTime dayStart = start.plusDays(day);
            JSONArray uv = new JSONArray();
            JSONArray burn = new JSONArray();
            double max = 0;
            for (int hour = 0; hour < 24 + day; hour++) {
                double index = uvIndex(latitude, longitude, dayStart.plusHours(hour));
                uv.put(Math.round(index * 10) / 10.0);
                burn.put(burnMinutes(index, skinType));
                max = Math.max(max, index);
            }
            // Day i's safe times are those of the local date of StartTime plus i days, the date
            // the app looks them up by. Ten-minute steps through that date: the first time the
            // index reaches 3, then the first time after that it falls below 3. A day that never
            // reaches 3 gets a safe-after before its safe-before, read as safe all day.
            ZonedDateTime date = localDate(start, longitude, day)
                    .atStartOfDay(ZoneOffset.ofHours(utcOffsetHours(longitude))).withZoneSameInstant(ZoneOffset.UTC);
            ZonedDateTime safeBefore = null, safeAfter = null;
            for (ZonedDateTime t = date; t.isBefore(date.plusDays(1)); t = t.plusMinutes(10)) {
                boolean high = uvIndex(latitude, longitude, t) >= 3;
                if (safeBefore == null && high) safeBefore = t;
                else if (safeBefore != null && !high) {
                    safeAfter = t;
                    break;
                }
            }
            if (safeBefore == null) {
                safeBefore = date.plusDays(1);
                safeAfter = date;
            } else if (safeAfter == null) {
                safeAfter = date.plusDays(1);
            }
            days.put(new JSONObject()
                    .put("MaxUVI", Math.round(max * 10) / 10.0)
                    .put("SafeBefore", STAMP.format(safeBefore))
                    .put("SafeAfter", STAMP.format(safeAfter))
                    .put("BurntimeForecast", burn)
                    .put("UVForecast", uv));
        }
        return new JSONObject()
                .put("DailyForecasts", days)
                .put("TimeZoneOffset", utcOffsetHours(longitude) * 3600000)
                .put("StartTime", STAMP.format(start))
                .put("ForecastLocation", new JSONObject().put("type", "Point")
                        .put("coordinates", new JSONArray().put(longitude).put(latitude)));
    }

    /**
     * Degrees Celsius: colder away from the equator, a season that peaks in late July in the
     * north and in mid-January in the south, and a day that peaks at 15:00 local time.
     */
    static double temperature(double latitude, LocalDate date, double localHour) {
        double mean = 27 - 0.35 * Math.abs(latitude);
        int peakDay = latitude >= 0 ? 200 : 15;
        double season = 0.2 * Math.abs(latitude) * Math.cos(2 * Math.PI * (date.getDayOfYear() - peakDay) / 365.0);
        double day = 5 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
        return Math.round((mean + season + day) * 10) / 10.0;
    }

    /** 0 clear, 1 partly cloudy, 2 cloudy, 3 rain; set by the date and the whole-degree place. */
    static int sky(double latitude, double longitude, LocalDate date) {
        return Math.floorMod(Objects.hash(date.toString(), Math.round(latitude), Math.round(longitude)), 4);
    }

    static JSONObject weatherForecast(double latitude, double longitude, Instant now) throws JSONException {
        ZonedDateTime start = startTime(longitude, now);
        JSONArray days = new JSONArray();
        for (int day = 0; day < 2; day++) {
            LocalDate date = localDate(start, longitude, day);
            int sky = sky(latitude, longitude, date);
            days.put(new JSONObject()
                    .put("High", temperature(latitude, date, 15))
                    .put("Low", temperature(latitude, date, 3))
                    .put("DayIcon", DAY_ICONS[sky])
                    .put("NightIcon", NIGHT_ICONS[sky]));
        }
        return new JSONObject().put("StartTime", STAMP.format(start)).put("DailyWeather", days);
    }

    static JSONObject weather(double latitude, double longitude, Instant now) throws JSONException {
        ZonedDateTime local = now.atZone(ZoneOffset.ofHours(utcOffsetHours(longitude)));
        double hour = local.getHour() + local.getMinute() / 60.0;
        int sky = sky(latitude, longitude, local.toLocalDate());
        boolean day = hour >= 6 && hour < 18;
        return new JSONObject()
                .put("Temperature", temperature(latitude, local.toLocalDate(), hour))
                .put("Weather", (day ? DAY_WEATHER : NIGHT_WEATHER)[sky])
                .put("Icon", (day ? DAY_ICONS : NIGHT_ICONS)[sky]);
    }
}
