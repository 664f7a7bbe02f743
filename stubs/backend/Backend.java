/*
 * Replacement backend: a small working server for the app's two API bases, written from the app's
 * callers, on the JDK's com.sun.net.httpserver, with all state in memory and seed data (countries,
 * sectors, currencies with rates, reasons, settings forms) in the JSON files beside this class.
 *
 *   {url}/goCollect/V1.1.4/Collect/...   Application, Bills, Currencies, Products (any version)
 *   {url}/buireg/V1.3/api/...            Account, Mobile, Email, Sector, Country, Profile,
 *                                        BusinessSettings, ProfilePicture, Instagram (any version)
 *   {url}/goCollect1.5/myBills110.html   the bills page MainActivity shows
 *   {url}/goCollect1.3/shake.html        the shake page ShakingActivity shows (its playsound link)
 *   {url}/web/search/topsearch/          Instagram profile search (InstagramProfileActivity)
 *   {url}/me/media, /refresh_access_token  Instagram graph calls (InstagramPicker)
 *   {url}/GoogleCloud/sampleCall.php, sampleCall2.php   ID-card scan service (ScanIt)
 *   {url}/b/{bill}, /img/{name}, /uploads/{name}         bill pages, placeholder and uploaded images
 *
 * A single bill from the client step is sent to Bills/SendBill (the group bill's neighbour
 * Bills/ShareProduct): the bill JSON the app builds plus FirstName, LastName, PhoneNumber, Email.
 * deepLinkToken(...) makes a token as a push or SMS would carry it; Account/GetDeepLink resolves it.
 *
 * Sign-in by SMS is a stand-in: RegisterMobile makes a 6-digit code that
 * smsCode(mobile) returns, and VerifyMobile accepts only that code. Billing is a stand-in: a bill
 * is paid only through markPaid(billId). GetAppLicenseCode issues an API code to any app; a call
 * that sends an AppLicenseCode header the server did not issue is refused with HTTP 401
 * (Mobile/ValidateMobile is sent without headers by the app, and a call without the header, or
 * with an empty one before the app has its code, is served).
 *
 * pointAppHere() sets these system properties to this server:
 *   goCollectBaseUrl2, goCollectBuiregBaseUrl  (Remote Config keys: collectBase(), buiregBase())
 *   billsPageHost       default https://www.billing.example   (MainActivity's bills page)
 *   instagramHost       default https://www.instagram.com     (InstagramProfileActivity)
 *   instagramGraphHost  default https://graph.instagram.com   (InstagramPicker)
 *   scanServiceHost     default http://203.0.113.10           (ScanIt)
 *   shakePageHost       default https://www.sample-host.example (ShakingActivity's shake page)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Backend {

    static final String[] STATUS = {"", "CREATED", "DELIVERED", "VIEWED", "POSTED", "PAYMENT_ATTEMPT", "", "PAID", "CANCELLED",
            "REFUNDED", "DELETED", "SAVED", "UPDATED", "SCHEDULED", "REMINDED", "EXPIRED"};
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    final JsonArray countries = seed("countries.json").getAsJsonArray();
    final JsonArray sectors = seed("sectors.json").getAsJsonArray();
    final JsonArray currencies = seed("currencies.json").getAsJsonArray();
    final JsonObject reasons = seed("reasons.json").getAsJsonObject();
    final JsonObject forms = seed("forms.json").getAsJsonObject();

    final List<String> licenses = new ArrayList<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Bill> bills = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> deepLinks = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    int nextId = 1000, nextBill = 100001;
    /** Answers to paths that end with a key wait that many ms (a test's way to pick which load answers last). */
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    /** Answers to paths that end with a key: that status and text in place of the call's own (a test's way to a failure or an unexpected body). */
    public final Map<String, Map.Entry<Integer, String>> answers = new ConcurrentHashMap<>();
    /** The code the next RegisterMobile sends, when a test sets one. */
    public volatile String nextSmsCode;
    /** Media per /me/media page; the Graph API's default is 25 (a test may make it smaller). */
    public int mediaPage = 25;

    {   // the fixed business SendInvoiceNativeActivity sends a test invoice from during registration
        Account demo = new Account();
        demo.userId = "f/lY/E64giE=";
        demo.agentId = "pQqbUi1X+ys=";
        demo.mobile = "";
        demo.values.put("profileInfoBusNameKey", "");
        accounts.add(demo);
    }

    static class Account {
        String userId, agentId, mobile, countryId, password, businessType, logoUrl = "", instagramToken;
        final Map<String, String> values = new HashMap<>();   // settings input key -> value
        final Map<String, Map<String, String>> products = new LinkedHashMap<>();
        final Map<String, String> device = new HashMap<>();
        boolean sentFromApp;
    }

    static class Bill {
        String id, userId, agentId, currency, description, reference, expiry, lang, first, last, phone, email;
        BigDecimal amount, discount, vat, total;
        int status = 1, payers = 1, reminders;
        String lastReminded = "", created;
        JsonArray items = new JsonArray();
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    // ---------------------------------------------------------------- lifecycle and public API

    public static Backend start() {
        return start(0);
    }

    static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Backend(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String collectBase() {
        return url() + "/goCollect/V1.1.4/Collect";
    }

    public String buiregBase() {
        return url() + "/buireg/V1.3/api";
    }

    public void stop() {
        server.stop(0);
    }

    public void pointAppHere() {
        System.setProperty("goCollectBaseUrl2", collectBase());
        System.setProperty("goCollectBuiregBaseUrl", buiregBase());
        System.setProperty("billsPageHost", url());
        System.setProperty("instagramHost", url());
        System.setProperty("instagramGraphHost", url());
        System.setProperty("scanServiceHost", url());
        System.setProperty("shakePageHost", url());
    }

    /** The last code RegisterMobile made for this mobile (what the SMS would carry), or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Billing stand-in: the customer pays the bill. Only a pending bill becomes paid. */
    public synchronized void markPaid(String billId) {
        Bill b = bills.get(billId);
        if (b != null && pending(b)) {
            b.status = 7;
            record(b, 7);
        }
    }

    /** A deep link the server would send in a push or SMS; GetDeepLink resolves it. */
    public synchronized String deepLinkToken(String userId, String agentId, int screenId, String billId) {
        String token = Long.toHexString(random.nextLong());
        Bill b = billId == null ? null : bills.get(billId);
        deepLinks.put(token, m("screenID", screenId, "billID", billId == null ? "" : billId,
                "merchantLink", b == null ? "" : url() + "/b/" + b.id + "?merchant=1", "UserID", userId, "AgentID", agentId));
        return token;
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("goCollectBaseUrl2=" + b.collectBase());
        System.out.println("goCollectBuiregBaseUrl=" + b.buiregBase());
        System.out.println("billsPageHost=instagramHost=instagramGraphHost=scanServiceHost=shakePageHost=" + b.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- request plumbing

    static class Req {
        String path, lang = "en", raw = "";
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JsonObject json = new JsonObject();
        HttpExchange ex;

        String p(String... names) {
            for (String n : names) {
                for (Map.Entry<String, JsonElement> e : json.entrySet())
                    if (e.getKey().equalsIgnoreCase(n) && !e.getValue().isJsonNull())
                        return e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
                if (params.containsKey(n)) return params.get(n);
                String h = ex.getRequestHeaders().getFirst(n);
                if (h != null && (n.equals("UserID") || n.equals("AgentID"))) return h;
            }
            return "";
        }

        JsonArray arr(String... names) {
            for (String n : names)
                for (Map.Entry<String, JsonElement> e : json.entrySet())
                    if (e.getKey().equalsIgnoreCase(n) && e.getValue().isJsonArray()) return e.getValue().getAsJsonArray();
            return new JsonArray();
        }

        JsonObject obj(String name) {
            JsonElement e = json.get(name);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        boolean ar() {
            return lang.toLowerCase(Locale.ROOT).startsWith("ar");
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                into.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
            }
        }
    }

    void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.ex = ex;
            r.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            r.raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String t = r.raw.trim();
            if (t.startsWith("{")) r.json = JsonParser.parseString(t).getAsJsonObject();
            else if (!t.isEmpty()) parseForm(t, r.params);
            String lang = ex.getRequestHeaders().getFirst("LangCode");
            if (lang == null || lang.isEmpty()) lang = r.p("LangCode", "language_code", "lang");
            if (!lang.isEmpty()) r.lang = lang.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Long> d : delays.entrySet())
                if (r.path.endsWith(d.getKey())) Thread.sleep(d.getValue());
            for (Map.Entry<String, Map.Entry<Integer, String>> a : answers.entrySet())
                if (r.path.endsWith(a.getKey())) {
                    send(ex, a.getValue().getKey(), "text/html", a.getValue().getValue().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            Object out;
            synchronized (this) {
                out = route(r);
            }
            if (out instanceof byte[]) send(ex, 200, "image/png", (byte[]) out);
            else if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else if (out instanceof Object[]) send(ex, (Integer) ((Object[]) out)[0], "application/json; charset=utf-8", GSON.toJson(((Object[]) out)[1]).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json", GSON.toJson(fail(500, "Server error: " + e)).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    static final Pattern API = Pattern.compile("^/(?:goCollect/V[^/]+/Collect|buireg/V[^/]+/api)/?(.+?)/?$");

    Object route(Req r) throws Exception {
        String path = r.path;
        if (path.matches(".*/myBills[^/]*\\.html")) return billsPage(r);
        if (path.endsWith("/shake.html")) return "<html><body><a href='http://playsound'>Shake</a></body></html>";
        if (path.startsWith("/b/")) return billHtml(bills.get(path.substring(3)), r.ar());
        if (path.startsWith("/img/")) return image(path.substring(5), flagColor(path));
        if (path.startsWith("/uploads/")) return uploads.containsKey(path.substring(9)) ? uploads.get(path.substring(9)) : new Object[]{404, fail(404, "Not found")};
        if (path.startsWith("/ig/")) return instagramPicture(path);
        if (path.startsWith("/web/search/topsearch")) return instagramSearch(r.p("query"));
        if (path.startsWith("/me/media") || path.startsWith("/refresh_access_token")) return instagramGraph(r, path);
        if (path.startsWith("/GoogleCloud/sampleCall")) return scan(r, path.contains("sampleCall.php"));
        Matcher mt = API.matcher(path);
        if (!mt.matches()) return new Object[]{404, fail(404, "Unknown path " + path)};
        String api = mt.group(1);
        String lic = r.ex.getRequestHeaders().getFirst("AppLicenseCode");
        if (!api.equalsIgnoreCase("Application/GetAppLicenseCode") && lic != null && !lic.isEmpty() && !licenses.contains(lic))
            return new Object[]{401, fail(401, "Invalid application license code")};
        switch (api.toLowerCase(Locale.ROOT)) {
            case "application/getapplicensecode": return license();
            case "mobile/validatemobile": return validateMobile(r);
            case "application/registermobile": return registerMobile(r);
            case "application/verifymobile": return verifyMobile(r);
            case "application/getlinkedaccounts": return linkedAccounts(r);
            case "application/login": return login(r);
            case "application/forgetpassword": return byValue("contactInfoEmailKey", r.p("EmailID")) != null
                    ? ok("Success") : fail(1, r.ar() ? "البريد الإلكتروني غير مسجل" : "This email is not registered");
            case "application/savedevicedata": return saveDevice(r);
            case "sector/getsectors": return sectors;
            case "country/getcountries": return countryList();
            case "profile/valdateprofile": return validateProfile(r);
            case "email/validateemail": return validateEmail(r);
            case "account/createaccount": return createAccount(r);
            case "account/getaccountdetails": return accountDetails(r);
            case "account/getbusinessaccountbalance": return balance(r);
            case "account/getdeeplink": return deepLink(r);
            case "businesssettings/getbusinesssettingsoverview": return settingsOverview(r);
            case "businesssettings/getbusinesssettingsdetails": return settingsDetails(r);
            case "businesssettings/updatebusinesssettings": return updateSettings(r);
            case "profilepicture/uploadprofilepicture": return uploadLogo(r);
            case "instagram/getinstagramprofilesdata": return instagramProfiles(r);
            case "bills/getinvoicespecs": return invoiceSpecs(r);
            case "currencies/getconversionrates": return conversionRates(r);
            case "products/listproducts": return listProducts(r);
            case "products/getproductsdetails": return productDetails(r);
            case "products/createupdateproduct": return saveProduct(r);
            case "products/deleteproduct": return deleteProduct(r);
            case "bills/billreview": return billReview(r);
            case "bills/sendbill": return sendBill(r, false);
            case "bills/shareproduct": return sendBill(r, true);
            case "bills/loadsinglebill": return loadBill(r);
            case "bills/getbillssummary": return billsSummary(r);
            case "bills/getbillhistory": return billHistory(r);
            case "bills/remindbill": return remindBill(r);
            case "bills/deletebill": return cancelBill(r);
            case "bills/refundbill": return refundBill(r);
            case "bills/reportbill": return reportBill(r);
            case "bills/sendreceipt": return sendReceipt(r);
            case "bills/getrefundreasons": return reasonList(r, "refund", null);
            case "bills/getcancelbillreasons": return reasonList(r, "cancel", null);
            case "bills/getbillreportreasons": return reasonList(r, "report", r.p("BillStatus"));
            default: return new Object[]{404, fail(404, "Unknown call " + api)};
        }
    }

    // ---------------------------------------------------------------- response shapes

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /** A refusal in every shape the app's parsers read: Response.Code/Message, ResponseCode, response_code. */
    static Map<String, Object> fail(int code, String message) {
        return m("Response", m("Code", code, "Message", message), "ResponseCode", code, "ResponseMessage", message,
                "response_code", code, "response_message", message);
    }

    static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> map = m("Response", m("Code", 0, "Message", message), "ResponseCode", 0, "ResponseMessage", message,
                "response_code", 0, "response_message", "");
        map.putAll(m(kv));
        return map;
    }

    static String t(JsonObject o, String key, boolean ar) {
        return o.has(key + "_ar") && ar ? o.get(key + "_ar").getAsString() : o.has(key) ? o.get(key).getAsString() : "";
    }

    static String msg(JsonObject forms, String key, boolean ar) {
        return forms.getAsJsonObject(key).get(ar ? "ar" : "en").getAsString();
    }

    static String today(String fmt, int addDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, addDays);
        return new SimpleDateFormat(fmt, Locale.ENGLISH).format(c.getTime());
    }

    static JsonElement seed(String name) {
        try (InputStreamReader in = new InputStreamReader(Backend.class.getResourceAsStream("/backend/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        } catch (Exception e) {
            throw new IllegalStateException("seed data " + name, e);
        }
    }

    JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) return e.getAsJsonObject();
        return null;
    }

    JsonObject currency(String code) {
        JsonObject c = find(currencies, "Code", code);
        return c != null ? c : find(currencies, "Code", "USD");
    }

    String fmt(BigDecimal v, String code) {
        return v.setScale(currency(code).get("DecimalDigits").getAsInt(), RoundingMode.HALF_UP).toPlainString();
    }

    BigDecimal convert(BigDecimal v, String from, String to) {
        BigDecimal f = currency(from).get("PerUSD").getAsBigDecimal(), t = currency(to).get("PerUSD").getAsBigDecimal();
        return v.multiply(t).divide(f, 10, RoundingMode.HALF_UP);
    }

    static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.replaceAll("[^\\d.\\-]", ""));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    // ---------------------------------------------------------------- sign-in

    Object license() {
        String code = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        licenses.add(code);
        return ok("Success", "Response", m("Code", 0, "Message", "Success", "AppSecure", m("AppLicenseCode", code)));
    }

    Object validateMobile(Req r) {
        String mobile = r.p("mobile_number"), cc = r.p("country_code");
        if (find(countries, "country_code", cc) == null) return m("response_message", r.ar() ? "الدولة غير مدعومة" : "This country is not supported");
        if (!mobile.matches("\\d{6,15}")) return m("response_message", r.ar() ? "رقم الجوال غير صحيح" : "Please enter a valid mobile number");
        return m("response_message", "");
    }

    Object registerMobile(Req r) {
        String mobile = r.p("mobile");
        if (!mobile.matches("\\d{6,15}")) return fail(1, "Please enter a valid mobile number");
        smsCodes.put(mobile, nextSmsCode != null ? nextSmsCode : String.format("%06d", random.nextInt(1000000)));
        nextSmsCode = null;
        return ok("Success");
    }

    Object verifyMobile(Req r) {
        String mobile = r.p("mobile"), code = smsCodes.get(mobile);
        if (code == null || !code.equals(r.p("activationcode")))
            return fail(1, r.ar() ? "رمز التفعيل غير صحيح" : "The activation code is not correct");
        smsCodes.remove(mobile);
        return ok("Success", "Profiles", profiles(mobile));
    }

    Object linkedAccounts(Req r) {
        return ok("Success", "Profiles", profiles(r.p("mobile")));
    }

    List<Object> profiles(String mobile) {
        List<Object> list = new ArrayList<>();
        for (Account a : accounts)
            if (a.mobile.equals(mobile))
                list.add(m("Name", a.values.get("profileInfoBusNameKey"), "Logo", a.logoUrl, "UserID", a.userId, "AgentID", a.agentId,
                        "EmailAddress", a.values.get("contactInfoEmailKey")));
        return list;
    }

    Object login(Req r) {
        String email = r.p("EmailID");
        for (Account a : accounts) {
            boolean same = r.p("UserID").isEmpty() ? email.equalsIgnoreCase(a.values.get("contactInfoEmailKey"))
                    : a.userId.equals(r.p("UserID")) && a.agentId.equals(r.p("AgentID"));
            if (same && email.equalsIgnoreCase(a.values.get("contactInfoEmailKey")) && a.password.equals(r.p("Password")))
                return ok("Success", "UserID", a.userId, "AgentID", a.agentId, "CurrencyCD", countryCurrency(a));
        }
        return fail(1, r.ar() ? "البريد الإلكتروني أو كلمة المرور غير صحيحة" : "Incorrect email or password");
    }

    Object saveDevice(Req r) {
        Account a = account(r);
        if (a == null) return ok("Success", "ShouldLogout", "1");
        for (String k : new String[]{"Type", "Model", "Token", "Name", "OSVersion", "SimNetworkName", "SimCountryIso", "NotificationEnabled"})
            a.device.put(k, r.p(k));
        return ok("Success", "ShouldLogout", "0");
    }

    Object deepLink(Req r) {
        Map<String, Object> link = deepLinks.get(r.p("request_token"));
        if (link == null) return m("response_message", "This link is not valid");
        return m("response_message", "SUCCESS", "action", link);
    }

    // ---------------------------------------------------------------- registration

    List<Object> countryList() {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : countries) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("country_flag_url", url() + "/img/flag_" + c.get("country_code").getAsString() + ".png");
            list.add(c);
        }
        return list;
    }

    Account byValue(String key, String value) {
        for (Account a : accounts)
            if (value.equalsIgnoreCase(a.values.getOrDefault(key, ""))) return a;
        return null;
    }

    Object validateProfile(Req r) {
        String name = r.p("profile_name").trim();
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9 ._-]{1,39}"))
            return m("response_message", r.ar() ? "اسم النشاط غير صحيح" : "Please use 2 to 40 English letters, digits, spaces, dots or dashes");
        if (byValue("profileInfoBusNameKey", name) != null)
            return m("response_message", r.ar() ? "اسم النشاط مستخدم" : "This profile name is already taken");
        return m("response_message", "");
    }

    static boolean email(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    Object validateEmail(Req r) {
        String e = r.p("email");
        if (!email(e)) return m("response_message", r.ar() ? "البريد الإلكتروني غير صحيح" : "Please enter a valid email");
        if (byValue("contactInfoEmailKey", e) != null)
            return m("response_message", r.ar() ? "البريد الإلكتروني مستخدم" : "This email is already registered");
        return m("response_message", "");
    }

    Object createAccount(Req r) {
        Object refused = ((Map<?, ?>) validateProfile(r)).get("response_message");
        if (refused.equals("")) refused = ((Map<?, ?>) validateEmail(r)).get("response_message");
        if (refused.equals("") && (r.p("first_name").isEmpty() || r.p("password").isEmpty() || r.p("mobile_number").isEmpty()))
            refused = r.ar() ? "يرجى تعبئة جميع الحقول" : "Please fill in all the fields";
        if (!refused.equals("")) return fail(1, (String) refused);
        Account a = new Account();
        a.userId = String.valueOf(++nextId);
        a.agentId = String.valueOf(nextId + 4000);
        a.mobile = r.p("mobile_number");
        a.countryId = r.p("country_id");
        a.password = r.p("password");
        a.businessType = r.p("business_type");
        a.values.put("profileInfoBusNameKey", r.p("profile_name").trim());
        a.values.put("profileInfoBusInstagramKey", r.p("instagram_account"));
        a.values.put("profileInfoBusSectorKey", r.p("sector_id"));
        a.values.put("contactInfoFirstNameKey", r.p("first_name"));
        a.values.put("contactInfoLastNameKey", r.p("last_name"));
        a.values.put("contactInfoEmailKey", r.p("email"));
        a.values.put("contactInfoMobileKey", a.mobile);
        a.values.put("TaxesInfoVATKey", "0");
        a.logoUrl = r.p("profile_pic_url_hd").isEmpty() ? url() + "/img/logo_" + a.userId + ".png" : r.p("profile_pic_url_hd");   // without Instagram: a placeholder logo
        a.values.put("profileInfoBusLogoKey", a.logoUrl);
        a.device.put("Token", r.p("device_token"));
        a.device.put("Model", r.p("device_model"));
        accounts.add(a);
        return ok("Success", "tap_account_id", a.userId, "tap_agent_id", a.agentId, "business_name", a.values.get("profileInfoBusNameKey"), "logo", a.logoUrl);
    }

    // ---------------------------------------------------------------- account

    Account account(Req r) {
        String u = r.p("UserID", "user_id", "account_id"), g = r.p("AgentID", "agent_id");
        // The test invoice's IDs come URL-encoded in JSON bodies, and with '+' unescaped in the client's GET queries.
        u = URLDecoder.decode(u, StandardCharsets.UTF_8).replace(' ', '+');
        g = URLDecoder.decode(g, StandardCharsets.UTF_8).replace(' ', '+');
        for (Account a : accounts)
            if (a.userId.equals(u) && a.agentId.equals(g)) return a;
        return null;
    }

    static Object noAccount() {
        return fail(2, "This business account was not found");
    }

    String countryCurrency(Account a) {
        JsonObject c = find(countries, "ID", a.countryId == null ? "" : a.countryId);
        return c == null ? "KWD" : c.get("currency").getAsString();
    }

    Object accountDetails(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Map<String, String> v = a.values;
        return ok("Success", "user_id", a.userId, "agent_id", a.agentId, "first_name", v.get("contactInfoFirstNameKey"),
                "last_name", v.get("contactInfoLastNameKey"), "email_address", v.get("contactInfoEmailKey"),
                "profile_name", v.get("profileInfoBusNameKey"), "business_name", v.get("profileInfoBusNameKey"),
                "mobile_number", a.mobile, "sector_id", v.get("profileInfoBusSectorKey"), "account_type", a.businessType,
                "privilege_type", "ADMIN", "account_manager_name", "", "logo_url", a.logoUrl, "country_id", a.countryId,
                "currency_code", countryCurrency(a), "sent_invoice_from_app", a.sentFromApp);
    }

    Object balance(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        String cur = countryCurrency(a);
        BigDecimal paid = BigDecimal.ZERO, pending = BigDecimal.ZERO;
        for (Bill b : bills(a)) {
            if (b.status == 7) paid = paid.add(convert(b.total, b.currency, cur));
            else if (pending(b)) pending = pending.add(convert(b.total, b.currency, cur));
        }
        return ok("Success", "current_balance", fmt(paid, cur) + " " + cur, "pending_bills_amounts", fmt(pending, cur) + " " + cur,
                "next_settlement", fmt(paid, cur), "next_settlement_date", today("dd/MM/yyyy", 1), "last_settlement", "", "last_settlement_date", "");
    }

    // ---------------------------------------------------------------- settings and products

    /** Input rows of a form section, filled from the stored values, with validity. */
    List<Object> inputs(JsonObject section, Map<String, String> values, boolean ar, List<Object> invalid) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : section.getAsJsonArray("inputs")) {
            JsonObject in = e.getAsJsonObject();
            String key = in.get("inputKey").getAsString(), type = in.get("type").getAsString();
            String value = values.getOrDefault(key, in.has("default") ? in.get("default").getAsString() : "");
            String error = check(in, value, values, ar);
            Map<String, Object> row = m("type", type, "title", t(in, "title", ar), "value", value, "inputKey", key,
                    "required", in.get("required").getAsString(), "valid", error == null ? "1" : "0", "editable", in.get("editable").getAsString());
            if (type.equals("selection")) row.put("availableOptions", options(in.get("options").getAsString(), ar));
            if (type.equals("image"))
                for (String k : new String[]{"frominstagram", "shouldscan", "isback"}) row.put(k, in.has(k) ? in.get(k).getAsString() : "0");
            if (error != null) invalid.add(m("input_key", key, "error_message", error));
            list.add(row);
        }
        return list;
    }

    /** Null when the value is acceptable for the input, else the message. */
    String check(JsonObject in, String value, Map<String, String> values, boolean ar) {
        String key = in.get("inputKey").getAsString();
        boolean required = in.get("required").getAsString().equals("1")
                || (key.equals("TaxesInfoVATRateKey") && "1".equals(values.get("TaxesInfoVATKey")));
        if (value.trim().isEmpty()) return required ? msg(forms, "required_message", ar) : null;
        boolean bad = (in.get("type").getAsString().equals("email") && !email(value))
                || (in.has("pattern") && !value.trim().matches(in.get("pattern").getAsString()))
                || (key.equals("TaxesInfoVATRateKey") && num(value).signum() <= 0 && required);
        return bad ? msg(forms, "invalid_message", ar) : null;
    }

    List<Object> options(String source, boolean ar) {
        List<Object> list = new ArrayList<>();
        if (source.equals("sectors"))
            for (JsonElement e : sectors)
                list.add(m("text", e.getAsJsonObject().get(ar ? "sector_name_ar" : "sector_name_en").getAsString(), "value", e.getAsJsonObject().get("sector_id").getAsString()));
        else if (source.equals("currencies"))
            for (JsonElement e : currencies)
                list.add(m("text", e.getAsJsonObject().get("Code").getAsString() + " - " + e.getAsJsonObject().get("Name").getAsString(), "value", e.getAsJsonObject().get("Code").getAsString()));
        else for (JsonElement e : forms.getAsJsonArray(source)) list.add(e);
        return list;
    }

    Object settingsOverview(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        List<Object> sections = new ArrayList<>(), invalidSections = new ArrayList<>();
        boolean bankMissing = false;
        for (JsonElement e : forms.getAsJsonArray("settings")) {
            JsonObject s = e.getAsJsonObject();
            List<Object> invalid = new ArrayList<>();
            inputs(s, a.values, r.ar(), invalid);
            String key = s.get("key").getAsString();
            sections.add(m("title", t(s, "title", r.ar()), "valid", invalid.isEmpty() ? "1" : "0", "key", key));
            if (!invalid.isEmpty()) invalidSections.add(m("section_key", key, "error_message", msg(forms, "section_message", r.ar())));
            bankMissing |= !invalid.isEmpty() && key.equals("bankSettingsSectionKey");
        }
        JsonObject ann = forms.getAsJsonObject("announcement").deepCopy();
        ann.getAsJsonObject("partner").addProperty("icon", url() + "/img/partner.png");
        JsonArray icons = new JsonArray();
        for (JsonElement e : ann.getAsJsonArray("payment_methods")) icons.add(url() + "/img/pay_" + e.getAsString() + ".png");
        ann.add("payment_icons", icons);
        List<Object> partnerships = new ArrayList<>();
        if (bankMissing)   // the bank partner is offered while the business has no bank details
            for (JsonElement e : forms.getAsJsonArray("partnerships")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("popup", url() + "/img/partner_" + p.get("id").getAsString() + ".png");
                partnerships.add(p);
            }
        return ok("Success", "settings", m("businessName", a.values.get("profileInfoBusNameKey"), "logoUrl", a.logoUrl, "sections", sections),
                "invalid_sections", invalidSections, "announcement", ann, "partnerships", partnerships);
    }

    Object settingsDetails(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        for (JsonElement e : forms.getAsJsonArray("settings")) {
            JsonObject s = e.getAsJsonObject();
            if (!s.get("key").getAsString().equals(r.p("section_key"))) continue;
            List<Object> invalid = new ArrayList<>();
            List<Object> rows = inputs(s, a.values, r.ar(), invalid);
            return ok("Success", "sections", List.of(m("title", t(s, "title", r.ar()), "inputs", rows)), "invalid_inputs", invalid);
        }
        return fail(3, "Unknown settings section");
    }

    /** Validates UpdatedFields (or, when whole, every input) against the form; stores them all, or none with response_code 107. */
    Object applyFields(Req r, JsonArray form, Map<String, String> values, String imagePrefix, boolean whole) {
        Map<String, String> next = new HashMap<>(values);
        Map<String, JsonObject> defs = new HashMap<>();
        for (JsonElement s : form)
            for (JsonElement e : s.getAsJsonObject().getAsJsonArray("inputs")) defs.put(e.getAsJsonObject().get("inputKey").getAsString(), e.getAsJsonObject());
        JsonArray fields = r.arr("UpdatedFields", "updated_fields");
        for (JsonElement e : fields) {
            String key = e.getAsJsonObject().get("Key").getAsString(), value = e.getAsJsonObject().get("Value").getAsString();
            JsonObject def = defs.get(key);
            if (def == null) continue;   // a key this form does not hold
            if (def.get("type").getAsString().equals("image") && !value.startsWith("http")) {
                String name = imagePrefix + key + "_" + Long.toHexString(random.nextLong()) + ".jpg";
                uploads.put(name, Base64.getMimeDecoder().decode(value));
                value = url() + "/uploads/" + name;
            }
            next.put(key, value);
        }
        List<Object> invalid = new ArrayList<>();
        List<JsonObject> checked = new ArrayList<>();
        if (whole) checked.addAll(defs.values());
        else for (JsonElement e : fields) checked.add(defs.get(e.getAsJsonObject().get("Key").getAsString()));
        for (JsonObject def : checked) {
            String error = def == null ? null : check(def, next.getOrDefault(def.get("inputKey").getAsString(), ""), next, r.ar());
            if (error != null) invalid.add(m("field_key", def.get("inputKey").getAsString(), "error_message", error));
        }
        if (!invalid.isEmpty()) return m("response_code", 107, "response_message", msg(forms, "section_message", r.ar()), "invalid_fields", invalid);
        values.putAll(next);
        return null;
    }

    Object updateSettings(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Object refused = applyFields(r, forms.getAsJsonArray("settings"), a.values, a.userId + "_", false);
        if (refused != null) return refused;
        a.logoUrl = a.values.getOrDefault("profileInfoBusLogoKey", a.logoUrl);
        return ok("Success");
    }

    Object uploadLogo(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        String name = a.userId + "_logo_" + Long.toHexString(random.nextLong()) + ".jpg";
        uploads.put(name, Base64.getMimeDecoder().decode(r.p("image_byte_array")));
        a.logoUrl = url() + "/uploads/" + name;
        a.values.put("profileInfoBusLogoKey", a.logoUrl);
        return ok("Success", "logo_url", a.logoUrl);
    }

    Object instagramProfiles(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        List<Object> list = new ArrayList<>();
        String handle = a.values.getOrDefault("profileInfoBusInstagramKey", "");
        if (!handle.isEmpty()) {
            if (a.instagramToken == null) a.instagramToken = "IG" + Long.toHexString(random.nextLong());
            list.add(m("username", handle, "access_token", a.instagramToken));
        }
        return ok("Success", "profiles_data_list", list);
    }

    Object invoiceSpecs(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        List<Object> list = new ArrayList<>();
        String own = countryCurrency(a);
        list.add(currencyRow(currency(own)));
        for (JsonElement e : currencies)
            if (!e.getAsJsonObject().get("Code").getAsString().equals(own)) list.add(currencyRow(e.getAsJsonObject()));
        boolean vat = "1".equals(a.values.get("TaxesInfoVATKey"));
        Map<String, Object> out = ok("Success", "Currencies", list, "EnableVAT", vat);
        if (vat) out.put("VAT_Rate", num(a.values.getOrDefault("TaxesInfoVATRateKey", "0")).doubleValue());
        return out;
    }

    static Object currencyRow(JsonObject c) {
        return m("Code", c.get("Code").getAsString(), "Name", c.get("Name").getAsString(), "Symbol", c.get("Symbol").getAsString(),
                "DecimalDigits", c.get("DecimalDigits").getAsInt());
    }

    Object conversionRates(Req r) {
        if (account(r) == null) return noAccount();
        List<Object> list = new ArrayList<>();
        for (JsonElement f : currencies) {
            List<Object> rates = new ArrayList<>();
            String from = f.getAsJsonObject().get("Code").getAsString();
            for (JsonElement t : currencies) {
                String to = t.getAsJsonObject().get("Code").getAsString();
                rates.add(m("currency_code", to, "value", convert(BigDecimal.ONE, from, to).setScale(6, RoundingMode.HALF_UP).doubleValue()));
            }
            list.add(m("currency_code", from, "rates", rates));
        }
        return ok("Success", "conversions", list);
    }

    Map<String, Object> productRow(String id, Map<String, String> p) {
        String cur = p.get("productCurrencyKey");
        String image = p.getOrDefault("productImageKey", "");
        return m("product_id", id, "product_name", p.get("productNameKey"), "product_description", p.getOrDefault("productDescriptionKey", ""),
                "product_price", fmt(num(p.get("productPriceKey")), cur), "currency_code", cur,
                "product_image", image.isEmpty() ? url() + "/img/product_" + id + ".png" : image);
    }

    Object listProducts(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : a.products.entrySet()) list.add(productRow(e.getKey(), e.getValue()));
        return ok("Success", "product_list", list);
    }

    Object productDetails(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Map<String, String> p = a.products.get(r.p("product_id"));
        if (p == null) p = stringMap("productCurrencyKey", countryCurrency(a));   // a new product
        JsonObject s = forms.getAsJsonArray("product").get(0).getAsJsonObject();
        List<Object> invalid = new ArrayList<>();
        List<Object> rows = inputs(s, p, r.ar(), invalid);
        return ok("Success", "sections", List.of(m("title", t(s, "title", r.ar()), "inputs", rows)));
    }

    static Map<String, String> stringMap(String k, String v) {
        Map<String, String> map = new HashMap<>();
        map.put(k, v);
        return map;
    }

    Object saveProduct(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        String id = r.p("product_id");
        Map<String, String> p = a.products.containsKey(id) ? a.products.get(id) : stringMap("productCurrencyKey", countryCurrency(a));
        if (!a.products.containsKey(id))
            for (JsonElement e : forms.getAsJsonArray("product").get(0).getAsJsonObject().getAsJsonArray("inputs"))
                p.putIfAbsent(e.getAsJsonObject().get("inputKey").getAsString(), "");
        Object refused = applyFields(r, forms.getAsJsonArray("product"), p, a.userId + "_product_", true);
        if (refused != null) return refused;
        if (!a.products.containsKey(id)) a.products.put(id = String.valueOf(++nextId), p);
        return ok("Success", "product_id", id);
    }

    Object deleteProduct(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        if (a.products.remove(r.p("product_id")) == null) return fail(4, "This product was not found");
        return ok("Success");
    }

    // ---------------------------------------------------------------- bills

    static boolean pending(Bill b) {
        return b.status < 7 || b.status > 10;
    }

    List<Bill> bills(Account a) {
        List<Bill> list = new ArrayList<>();
        for (Bill b : bills.values())
            if (b.userId.equals(a.userId) && b.agentId.equals(a.agentId)) list.add(b);
        return list;
    }

    void record(Bill b, int status) {
        b.history.add(m("Status", status, "Name", STATUS[status], "DateTime", today("dd/MM/yyyy HH:mm", 0)));
    }

    /** Reads a bill as the app builds it (single bill from the client step, or group bill). */
    Bill readBill(Req r, Account a) {
        JsonObject product = r.obj("Product");
        Bill b = new Bill();
        b.userId = a.userId;
        b.agentId = a.agentId;
        b.currency = product.has("CurrencyCode") ? product.get("CurrencyCode").getAsString() : r.p("BillCurrCode", "CurrencyCode");
        if (b.currency.isEmpty()) b.currency = countryCurrency(a);
        b.amount = num(product.has("Amount") ? product.get("Amount").getAsString() : r.p("Amount"));
        b.discount = num(product.has("Discount") ? product.get("Discount").getAsString() : r.p("BillDiscount", "Discount"));
        boolean vat = Boolean.parseBoolean(r.p("isVAT")) || (product.has("isVAT") && product.get("isVAT").getAsBoolean());
        b.vat = vat ? num(product.has("VAT_Amount") ? product.get("VAT_Amount").getAsString() : r.p("VAT_Amount")) : BigDecimal.ZERO;
        b.total = b.amount.subtract(b.amount.multiply(b.discount).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)).add(b.vat);
        b.description = product.has("Description") ? product.get("Description").getAsString() : r.p("Description");
        b.reference = r.p("Reference");
        b.expiry = r.p("ExpiryDate");
        b.lang = r.p("BillLangCode").isEmpty() ? r.lang : r.p("BillLangCode").toLowerCase(Locale.ROOT);
        b.first = r.p("FirstName", "CustomerFirstName", "first_name");
        b.last = r.p("LastName", "CustomerLastName", "last_name");
        b.phone = r.p("PhoneNumber", "Mobile", "CustomerMobile", "mobile_number");
        b.email = r.p("Email", "CustomerEmail");
        b.items = r.arr("items", "Items");
        b.created = today("dd/MM/yyyy", 0);
        return b;
    }

    String billError(Bill b, boolean group, boolean ar) {
        if (b.total.signum() <= 0) return ar ? "يرجى إدخال المبلغ" : "Please enter the amount";
        if (b.description.trim().isEmpty() && b.items.size() == 0) return ar ? "يرجى إدخال الوصف" : "Please enter a description";
        if (!group && b.phone.isEmpty() && b.email.isEmpty()) return ar ? "يرجى إدخال جوال العميل أو بريده" : "Please enter the customer's mobile or email";
        if (!group && !b.email.isEmpty() && !email(b.email)) return ar ? "البريد الإلكتروني غير صحيح" : "Please enter a valid email";
        return null;
    }

    Object billReview(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = readBill(r, a);
        b.id = "";
        return ok("Success", "html", billHtml(b, b.lang.startsWith("ar")));
    }

    Object sendBill(Req r, boolean group) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = readBill(r, a);
        String error = billError(b, group, r.ar());
        if (error != null) return fail(5, error);
        if (group) b.payers = Math.max(1, num(r.p("NumberOfPayers")).intValue());
        b.id = String.valueOf(nextBill++);
        bills.put(b.id, b);
        record(b, 1);
        a.sentFromApp = true;
        Map<String, Object> d = details(b);
        return ok("Success", "InvoiceNo", b.id, "Link", d.get("Link"), "ShareText", d.get("ShareText"), "BillDetails", d);
    }

    String shareText(Bill b) {
        Account a = owner(b);
        return (a == null ? "" : a.values.get("profileInfoBusNameKey")) + " sent you a bill of " + currency(b.currency).get("Symbol").getAsString()
                + " " + fmt(b.total, b.currency) + (b.payers > 1 ? " (" + b.payers + " payers)" : "") + ": " + b.description;
    }

    Account owner(Bill b) {
        for (Account a : accounts)
            if (a.userId.equals(b.userId) && a.agentId.equals(b.agentId)) return a;
        return null;
    }

    Map<String, Object> details(Bill b) {
        List<Object> items = new ArrayList<>();
        Account a = owner(b);
        for (JsonElement e : b.items) {
            String id = e.getAsJsonObject().get("itemID").getAsString();
            Map<String, String> p = a.products.getOrDefault(id, new HashMap<>());
            items.add(m("itemID", id, "quantity", e.getAsJsonObject().get("quantity").getAsInt(), "product_id", id,
                    "product_price", p.getOrDefault("productPriceKey", ""), "name", p.getOrDefault("productNameKey", ""),
                    "currency_code", p.getOrDefault("productCurrencyKey", "")));
        }
        return m("ID", b.id, "InvoiceNo", b.id, "Date", b.created, "ExpiryDate", b.expiry, "CurrencyCode", b.currency,
                "Symbol", currency(b.currency).get("Symbol").getAsString(), "Amount", fmt(b.total.subtract(b.vat), b.currency), "Total", fmt(b.total, b.currency),
                "Discount", b.discount.stripTrailingZeros().toPlainString(), "VAT_Amount", fmt(b.vat, b.currency), "Description", b.description,
                "Reference", b.reference, "Link", url() + "/b/" + b.id, "MerchantLink", url() + "/b/" + b.id + "?merchant=1",
                "ShareText", shareText(b), "Status", b.status, "StatusDesc", STATUS[b.status], "TotalReminders", b.reminders,
                "LastRemindedOn", b.lastReminded, "FirstName", b.first, "LastName", b.last, "Email", b.email, "Mobile", b.phone,
                "NumberOfPayers", b.payers, "OnHold", "0", "Items", items);
    }

    /** The bill named in the request, if it belongs to the requesting business. */
    Bill bill(Req r, Account a) {
        Bill b = bills.get(r.p("InvoiceNo", "InvoiceNumber").replaceAll("[^\\d]", ""));
        return b != null && b.userId.equals(a.userId) && b.agentId.equals(a.agentId) ? b : null;
    }

    static Object noBill() {
        return fail(6, "This bill was not found");
    }

    Object loadBill(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        return b == null ? noBill() : ok("Success", "BillDetails", details(b));
    }

    Object billsSummary(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Map<Integer, Integer> counts = new TreeMap<>();
        for (Bill b : bills(a)) counts.merge(b.status, 1, Integer::sum);
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) list.add(m("ID", e.getKey(), "Name", STATUS[e.getKey()], "Count", e.getValue()));
        return ok("Success", "Categories", list);
    }

    Object billHistory(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        return b == null ? noBill() : ok("Success", "BillActions", b.history);
    }

    Object remindBill(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        if (b == null) return noBill();
        if (!pending(b)) return fail(7, r.ar() ? "لا يمكن التذكير بهذه الفاتورة" : "Only an unpaid bill can be reminded");
        b.reminders++;
        b.lastReminded = today("dd/MM/yyyy HH:mm", 0);
        record(b, 14);
        return ok(r.ar() ? "تم إرسال التذكير" : "The reminder has been sent");
    }

    Object cancelBill(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        if (b == null) return noBill();
        if (!pending(b)) return fail(8, r.ar() ? "لا يمكن إلغاء هذه الفاتورة" : "Only an unpaid bill can be cancelled");
        if (reason(r, "cancel") == null) return fail(9, "Please choose a reason");
        b.status = 8;
        record(b, 8);
        return ok(r.ar() ? "تم إلغاء الفاتورة" : "The bill has been cancelled");
    }

    Object refundBill(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        if (b == null) return noBill();
        if (b.status != 7) return fail(8, r.ar() ? "يمكن استرداد الفواتير المدفوعة فقط" : "Only a paid bill can be refunded");
        if (reason(r, "refund") == null) return fail(9, "Please choose a reason");
        b.status = 9;
        record(b, 9);
        return ok(r.ar() ? "تم استرداد المبلغ" : "The bill has been refunded");
    }

    Object reportBill(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        if (b == null) return noBill();
        JsonObject why = reason(r, "report");
        if (why == null) return fail(9, "Please choose a reason");
        b.history.add(m("Status", b.status, "Name", "REPORTED: " + why.get("Name").getAsString(), "DateTime", today("dd/MM/yyyy HH:mm", 0)));
        return ok(r.ar() ? "تم إرسال البلاغ" : "Your report has been sent");
    }

    Object sendReceipt(Req r) {
        Account a = account(r);
        if (a == null) return noAccount();
        Bill b = bill(r, a);
        if (b == null) return noBill();
        if (b.status != 7) return fail(8, r.ar() ? "الإيصال متاح للفواتير المدفوعة فقط" : "A receipt can only be sent for a paid bill");
        b.history.add(m("Status", 7, "Name", "RECEIPT_SENT", "DateTime", today("dd/MM/yyyy HH:mm", 0)));
        return ok(r.ar() ? "تم إرسال الإيصال" : "The receipt has been sent");
    }

    JsonObject reason(Req r, String list) {
        return find(reasons.getAsJsonArray(list), "ID", r.p("ReasonID"));
    }

    Object reasonList(Req r, String list, String status) {
        if (account(r) == null) return noAccount();
        List<Object> out = new ArrayList<>();
        for (JsonElement e : reasons.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            String only = o.has("statuses") ? o.get("statuses").getAsString() : "";
            if (status == null || status.isEmpty() || only.isEmpty() || ("," + only + ",").contains("," + status + ","))
                out.add(m("ID", o.get("ID").getAsString(), "Name", t(o, "Name", r.ar())));
        }
        return ok("Success", "Reasons", out);
    }

    // ---------------------------------------------------------------- pages

    static String h(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    String billHtml(Bill b, boolean ar) {
        if (b == null) return "<html><body><p>Bill not found</p></body></html>";
        Account a = owner(b);
        StringBuilder s = new StringBuilder("<html dir='" + (ar ? "rtl" : "ltr") + "'><head><meta charset='utf-8'></head><body>");
        s.append("<h2>").append(h(a == null ? "" : a.values.get("profileInfoBusNameKey"))).append("</h2>");
        if (!b.id.isEmpty()) s.append("<p>").append(ar ? "فاتورة رقم " : "Bill ").append(b.id).append(" – ").append(STATUS[b.status]).append("</p>");
        s.append("<p>").append(h(b.first)).append(' ').append(h(b.last)).append(' ').append(h(b.phone)).append(' ').append(h(b.email)).append("</p>");
        s.append("<p>").append(h(b.description)).append("</p><table>");
        for (Object o : (List<?>) details(b).get("Items")) {
            Map<?, ?> i = (Map<?, ?>) o;
            s.append("<tr><td>").append(h((String) i.get("name"))).append("</td><td>× ").append(i.get("quantity")).append("</td><td>")
                    .append(h((String) i.get("product_price"))).append(' ').append(i.get("currency_code")).append("</td></tr>");
        }
        String sym = currency(b.currency).get("Symbol").getAsString();
        s.append("<tr><td>").append(ar ? "المبلغ" : "Amount").append("</td><td></td><td>").append(sym).append(' ').append(fmt(b.amount, b.currency)).append("</td></tr>");
        if (b.discount.signum() > 0) s.append("<tr><td>").append(ar ? "الخصم" : "Discount").append("</td><td></td><td>").append(b.discount.stripTrailingZeros().toPlainString()).append("%</td></tr>");
        if (b.vat.signum() > 0) s.append("<tr><td>").append(ar ? "الضريبة" : "VAT").append("</td><td></td><td>").append(sym).append(' ').append(fmt(b.vat, b.currency)).append("</td></tr>");
        s.append("<tr><th>").append(ar ? "الإجمالي" : "Total").append("</th><td></td><th>").append(sym).append(' ').append(fmt(b.total, b.currency)).append("</th></tr></table>");
        if (b.expiry != null && !b.expiry.isEmpty()) s.append("<p>").append(ar ? "تنتهي في " : "Expires on ").append(h(b.expiry)).append("</p>");
        return s.append("</body></html>").toString();
    }

    /** The bills page: the business's bills (optionally one status group) as links MainActivity's WebViewClient handles. */
    String billsPage(Req r) {
        Account a = account(r);
        String lang = r.p("lang").isEmpty() ? "en" : r.p("lang");
        StringBuilder s = new StringBuilder("<html><head><meta charset='utf-8'><script>"
                + "function row(id,st,label){var e=document.getElementById('b'+id);if(e){e.setAttribute('data-status',st);e.querySelector('.st').textContent=label;}}"
                + "function changeToRefund(id,n,l,t,st){row(id,st,'REFUNDED');}function changeToCancel(id,n,l,t,st){row(id,st,'CANCELLED');}"
                + "function fingerChange(v){var f=document.getElementById('finger');f.href='http://finger.com?finger='+v;}"
                + "function changeLanguage(c){location.href=location.href.replace(/lang=[^&]*/,'lang='+c);}"
                + "</script></head><body>");
        if (a == null) {
            s.append("<p>No business is signed in.</p><a href='http://newuser.com?lang=").append(lang).append("'>Register</a> ")
                    .append("<a href='http://logout'>Log out</a></body></html>");
            return s.toString();
        }
        String finger = r.p("finger");
        s.append("<h2><a href='http://profilelogo.com'>").append(h(a.values.get("profileInfoBusNameKey"))).append("</a></h2><nav>")
                .append("<a href='http://sendinvoice'>Send invoice</a> <a id='finger' href='http://finger.com?finger=").append("2".equals(finger) ? "2" : "1")
                .append("'>Fingerprint</a> <a href='http://changelanguage.com?lang=").append(lang).append("'>Language</a> ")
                .append("<a href='http://aboutabout'>About</a> <a href='http://accountinfo.com'>Share app</a> <a href='http://announcegocollect.com'>Announce</a> ")
                .append("<a href='http://contactus.com'>Contact us</a> <a href='http://logout'>Log out</a>");
        List<Bill> list = bills(a);
        Map<Integer, Integer> groups = new TreeMap<>();
        for (Bill b : list) groups.merge(b.status, 1, Integer::sum);
        StringBuilder g = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : groups.entrySet())
            g.append(g.length() == 0 ? "?" : "&").append(STATUS[e.getKey()]).append('=').append(e.getValue()).append("--").append(e.getKey());
        if (g.length() > 0) s.append(" <a href='http://showgrouping").append(g).append("'>Groups</a>");
        s.append("</nav><ul>");
        String only = r.p("id");
        int shown = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            Bill b = list.get(i);
            if (!only.isEmpty() && !only.equals(String.valueOf(b.status))) continue;
            Map<String, Object> d = details(b);
            String name = (b.first + " " + b.last).trim();
            if (name.isEmpty()) name = (b.phone + " " + b.email).trim().isEmpty() ? b.description : (b.phone + " " + b.email).trim();
            String link = "http://wwww." + b.id + "##" + String.join("##", enc(name), enc((String) d.get("Link")), enc((String) d.get("ShareText")),
                    String.valueOf(b.status), enc((String) d.get("MerchantLink")), enc((String) d.get("Total")), enc(b.description), "0",
                    enc((String) d.get("Discount")), enc((String) d.get("Symbol")), "0") + "showBillOptions";
            s.append("<li id='b").append(b.id).append("' data-status='").append(b.status).append("'><a href='").append(h(link)).append("'>")
                    .append(b.id).append(" ").append(h(name)).append(" ").append(h((String) d.get("Symbol"))).append(' ').append(d.get("Total"))
                    .append(" <span class='st'>").append(STATUS[b.status]).append("</span></a></li>");
            shown++;
        }
        s.append("</ul>");
        if (shown == 0) s.append("<a href='http://showmessage?message=").append(enc("No bills yet")).append("&color=red'>No bills yet</a>");
        return s.append("</body></html>").toString();
    }

    /** The seed colour of a country flag's picture, or null for any other picture. */
    String flagColor(String path) {
        JsonObject c = path.startsWith("/img/flag_") ? find(countries, "country_code", path.substring(10).replace(".png", "")) : null;
        return c == null ? null : c.get("flag_color").getAsString();
    }

    /** A plain one-colour picture for a name (flags, partner and payment icons, product placeholders). */
    static byte[] image(String name, String color) throws Exception {
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color != null ? Color.decode(color) : new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 48, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- Instagram and scan service

    Object instagramSearch(String query) {
        List<Object> users = new ArrayList<>();
        for (Account a : accounts) {
            String handle = a.values.getOrDefault("profileInfoBusInstagramKey", "");
            if (!query.isEmpty() && (handle.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                    || a.values.get("profileInfoBusNameKey").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))))
                users.add(m("position", users.size(), "user", m("pk", a.userId, "username", handle.isEmpty() ? a.values.get("profileInfoBusNameKey") : handle,
                        "full_name", a.values.get("profileInfoBusNameKey"), "profile_pic_url", url() + "/ig/" + a.userId + "/s150x150/" + a.userId + ".jpg")));
        }
        return m("users", users, "places", List.of(), "hashtags", List.of(), "has_more", false, "status", "ok");
    }

    Object instagramPicture(String path) throws Exception {
        String userId = path.split("/")[2];
        for (Account a : accounts)
            if (a.userId.equals(userId) && a.logoUrl.contains("/uploads/")) return uploads.get(a.logoUrl.substring(a.logoUrl.lastIndexOf('/') + 1));
        return image(path, null);
    }

    Object instagramGraph(Req r, String path) {
        Account owner = null;
        for (Account a : accounts)
            if (r.p("access_token").equals(a.instagramToken)) owner = a;
        if (owner == null)
            return new Object[]{400, m("error", m("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190), "code", 190)};
        // The Graph API's refresh_access_token takes only a long-lived token and needs
        // grant_type=ig_refresh_token. This stub reads neither the grant type nor the token's age:
        // any token a business holds is accepted, and the same token comes back unchanged.
        if (path.startsWith("/refresh_access_token")) return m("access_token", owner.instagramToken, "token_type", "bearer", "expires_in", 5184000);
        List<Object> data = new ArrayList<>();   // the business's posts: its logo and its products' pictures
        // The Graph API's /me/media gives only each post's id unless the call names the fields it
        // wants. This stub ignores the fields parameter and always sends id, caption, media_type
        // and media_url. It also marks every post IMAGE, though the real service can answer VIDEO
        // or CAROUSEL_ALBUM.
        if (!owner.logoUrl.isEmpty()) data.add(m("id", owner.userId, "caption", owner.values.get("profileInfoBusNameKey"), "media_type", "IMAGE", "media_url", owner.logoUrl));
        for (Map.Entry<String, Map<String, String>> e : owner.products.entrySet())
            data.add(m("id", e.getKey(), "caption", e.getValue().get("productNameKey"), "media_type", "IMAGE", "media_url", productRow(e.getKey(), e.getValue()).get("product_image")));
        // The Graph API's paging cursors are opaque strings. Here before and after are plain
        // positions in the post list, and after is read back with Integer.parseInt. For example,
        // with 30 posts and mediaPage 25, the first page holds posts 0 to 24 and carries after
        // "25", which starts the second page at post 25.
        int from = r.p("after").isEmpty() ? 0 : Integer.parseInt(r.p("after")), to = Math.min(data.size(), from + mediaPage);
        Map<String, Object> page = m("data", data.subList(from, to));   // paged as the Graph API pages: the next page after a cursor
        if (to < data.size()) page.put("paging", m("cursors", m("before", String.valueOf(from), "after", String.valueOf(to)), "next", url() + path + "?after=" + to));
        return page;
    }

    /** The scan service: checks the photo is a readable picture of a card; the back answers with the card's expiry. */
    Object scan(Req r, boolean back) throws Exception {
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(r.p("photo"))));
        } catch (Exception ignored) {
        }
        if (img == null || img.getWidth() < 16 || img.getHeight() < 16) return new Object[]{400, m("error", "The photo could not be read")};
        Map<String, Object> info = m("side", back ? "back" : "front", "width", img.getWidth(), "height", img.getHeight());
        if (back) info.put("idexpirydate", System.getProperty("scanCardExpiry", today("dd/MM/yyyy", 365)));   // a test may show an expired card
        return info;
    }
}
