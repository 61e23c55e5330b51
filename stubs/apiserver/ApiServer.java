/*
 * Stand-in for the app's server (api_url), which can't be had here: a small in-memory server for
 * local runs and tests. It answers every call the app makes (users, settings, checks, withdrawals, support, chat, games, tickets, tasks, pages),
 * computing every reply from its state and the request. Start: ApiServer.main (port in args[0],
 * default 8089) or ApiServer.start(port) from a test in the same JVM.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serves the app's HTTP calls from the in-memory state below, with one instance per JVM, which
 * start keeps and returns again on later calls. handle strips leading slashes from the path and
 * drops calls listed in down without any reply. It merges the query and then the form body into
 * one map, so a body value wins over a query value with the same name. Icon paths get a generated
 * PNG outside the lock. Every other call runs under the instance lock through replyOnce, which
 * stores the reply text by unique_key for the calls in ONCE, including error replies. answer
 * dispatches by path, and most handlers take the user from me. A Fail becomes an error object, an
 * unknown path a 404, and any other runtime exception a 500. Money is held in kopecks and printed
 * by rub.
 */
@SuppressWarnings("unchecked")
public class ApiServer {

    /** Registration needs a code "sent" by SMS (printed on the console). Property apiserver.requireVerifyCode. */
    public static boolean requireVerifyCode = false;
    /** Draws game outcomes, codes and tokens. Seeded from property apiserver.seed for repeatable runs. */
    public static Random random = new Random();
    /** Calls (paths such as "chat/send_message.php") whose connection drops with no reply, as on a lost network. */
    public static final Set<String> down = ConcurrentHashMap.newKeySet();

    // Server constants
    static final int CASHBACK_PERCENT = 1;
    static final String[] SYSTEM_TITLES = {"", "WebMoney", "Яндекс.Деньги", "QIWI", "Мобильный телефон", "Банковская карта", "СБП"};
    static final int[] SYSTEM_MIN_RUB = {0, 50, 50, 50, 30, 100, 100};
    static final int[] SYSTEM_FEE_PERCENT = {0, 2, 3, 3, 5, 2, 1};
    static final String[] STATUS_TITLES = {"Ожидает выплаты", "Выплачено", "Отклонено"};
    static final int MANDARINS_PER_RUB = 100;
    static final int MANDARINS_MIN_EXCHANGE = 1000;
    static final int GUESS_MAX = 10, GUESS_WIN = 100, COIN_WIN = 10, CHEST_WIN = 30, TREE_GIFT_MAX = 20;
    static final int ADS_EVERY = 3;
    /** Wheel sectors of 45 degrees each: {mandarins, tickets}. */
    static final int[][] WHEEL = {{10, 0}, {0, 1}, {50, 0}, {0, 0}, {20, 0}, {0, 2}, {100, 0}, {5, 0}};
    static final int TICKET_PARTS = 10, PART_WAIT_SECONDS = 60, TICKET_PRICE = 100;
    static final int[] ICON_PRICES = {100, 200, 300, 400, 500, 600};
    static final int[] ICON_COLORS = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0xFB8C00};
    static final int CHAT_MAX_LENGTH = 500;

    // Payout fields: names in payments_info, in the update_payments form, and their lock flags
    static final String[] PURSE_KEYS = {"webmoney", "yandex_money", "qiwi", "telephone_number_purse", "bank_card", "sbp_bank_name", "sbp_telephone_number"};
    static final String[] PURSE_FORM = {"webmoney", "yandex_money", "qiwi", "telephone_number", "bank_card", "sbp_bank_name", "sbp_telephone_number"};
    static final String[] PURSE_LOCKS = {"disabled_field_webmoney_purse", "disabled_field_yandex_money_purse", "disabled_field_qiwi_purse",
            "disabled_field_telephone_number_purse", "disabled_field_bank_card", "disabled_field_sbp_bank_name", "disabled_field_sbp_telephone_number"};

    /** Calls carried out once per unique_key. */
    static final Set<String> ONCE = Set.of("withdraw/request.php", "other_balance/withdraw_request.php", "chat/shop/icon_personal_buy.php",
            "games/guess_number.php", "games/eagle_or_tails.php", "games/chests.php", "games/wheel_of_fortune_new.php",
            "games/christmas_tree.php", "tickets/get_ticket.php", "tickets/buy_ticket.php");
    /** Calls whose errors carry error_type and error_title. */
    static final Set<String> TYPED = Set.of("settings/update_payments.php", "withdraw/request.php", "other_balance/withdraw_request.php",
            "support/send_message.php", "chat/send_message.php", "chat/shop/icons_personal_list.php", "tickets/get_ticket.php", "tickets/buy_ticket.php");

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final Pattern ICON_PATH = Pattern.compile("chat/shop/icons/(\\d+)\\.png");

    static class User {
        int id;
        String token, name, phone, password = "", invite, code;
        boolean verified;
        long balanceKop;
        int mandarins, tickets, parts, plays, iconInUse;
        long nextPartAt;
        String[] purse = {"", "", "", "", "", "", ""};
        boolean[] locked = new boolean[7];
        Set<Integer> icons = new HashSet<>();
        List<Msg> support = new ArrayList<>();
        Set<String> tasks = new HashSet<>();
    }

    static class Msg {
        int id; // chat only
        User from; // null: written by support
        String text;
        long time;
        boolean read;
    }

    static class Check {
        int id;
        User owner;
        String key, date;
        long amountKop;
        boolean rewarded;
    }

    static class Withdrawal {
        int id, system, status;
        User user;
        long amountKop, time;
        String purse;
    }

    static class Fail extends RuntimeException {
        final int code;
        String title = "Ошибка";

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // Error codes
    static final int BAD_VALUE = 1, BAD_TOKEN = 2, NO_MONEY = 3, NO_TICKETS = 4, REPEATED_CHECK = 5, REFUSED = 6;

    private static ApiServer running;

    private HttpServer http;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final List<Check> checks = new ArrayList<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();
    private final List<Msg> chat = new ArrayList<>();
    private final Map<String, String> done = new HashMap<>();
    private int nextUserId = 1, taskRequests;
    private String lastCode;

    public static synchronized ApiServer start(int port) {
        if (running != null) return running;
        if (System.getProperty("apiserver.requireVerifyCode") != null)
            requireVerifyCode = Boolean.getBoolean("apiserver.requireVerifyCode");
        if (System.getProperty("apiserver.seed") != null)
            random = new Random(Long.parseLong(System.getProperty("apiserver.seed")));
        ApiServer s = new ApiServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        System.out.println("ApiServer: http://127.0.0.1:" + port + (requireVerifyCode ? " (registration codes on)" : ""));
        running = s;
        return s;
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        Thread.currentThread().join(); // runs until the process is stopped
    }

    // ---- Test set-up: puts state in place the way the real server would have it ----

    public synchronized String lastVerifyCode() {
        return lastCode;
    }

    public synchronized void supportReply(String accessToken, String message) {
        Msg m = new Msg();
        m.text = message;
        m.time = System.currentTimeMillis();
        user(accessToken).support.add(m);
    }

    public synchronized void setGamesBalance(String accessToken, int mandarins) {
        user(accessToken).mandarins = mandarins;
    }

    public synchronized void setBalance(String accessToken, double rub) {
        user(accessToken).balanceKop = Math.round(rub * 100);
    }

    public synchronized void setTickets(String accessToken, int tickets) {
        user(accessToken).tickets = tickets;
    }

    public synchronized void setVerified(String accessToken, boolean verified) {
        user(accessToken).verified = verified;
    }

    private User user(String token) {
        User u = byToken.get(token);
        if (u == null) throw new IllegalArgumentException("no user with access_token " + token);
        return u;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (down.contains(path)) return;
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());

            Matcher icon = ICON_PATH.matcher(path);
            if (icon.matches()) {
                int id = Integer.parseInt(icon.group(1));
                if (id < 1 || id > ICON_PRICES.length) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    send(ex, "image/png", iconPng(id));
                }
                return;
            }
            String reply;
            synchronized (this) {
                reply = replyOnce(path, p, base);
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                send(ex, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] iconPng(int id) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(ICON_COLORS[id - 1]));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A call with a unique_key already seen gets the first reply again and is not carried out twice. */
    private String replyOnce(String path, Map<String, String> p, String base) {
        if (!ONCE.contains(path)) return reply(path, p, base);
        String key = p.get("unique_key");
        if (key == null || key.isEmpty()) return error(path, new Fail(BAD_VALUE, "Не передан параметр unique_key."));
        String reply = done.get(key);
        if (reply == null) {
            reply = reply(path, p, base);
            done.put(key, reply);
        }
        return reply;
    }

    private String reply(String path, Map<String, String> p, String base) {
        try {
            JSONObject r = answer(path, p, base);
            return r == null ? null : obj("response", r).toJSONString();
        } catch (Fail f) {
            return error(path, f);
        }
    }

    private static String error(String path, Fail f) {
        JSONObject e = obj("error_code", f.code, "error_msg", f.getMessage());
        if (TYPED.contains(path)) {
            e.put("error_type", 2);
            e.put("error_title", f.title);
        }
        if (path.equals("games/wheel_of_fortune_new.php"))
            e.put("error_short_msg", f.code == NO_TICKETS ? "not_tickets_count" : f.code == BAD_TOKEN ? "invalid_access_token" : "error");
        return obj("error", e).toJSONString();
    }

    private JSONObject answer(String path, Map<String, String> p, String base) {
        switch (path) {
            case "users/reg.php": return reg(p);
            case "users/login.php": return login(p);
            case "users/verify_code.php": return verifyCode(p);
            case "users/info.php": return userInfo(me(p));
            case "users/invite_info.php": return obj("invite_code", me(p).invite);
            case "settings/set_password.php": return setPassword(me(p), p);
            case "settings/payments_info.php": return paymentsInfo(me(p));
            case "settings/update_payments.php": return updatePayments(me(p), p);
            case "checks/check.php": return check(me(p), p);
            case "checks/my_checks_list.php": return myChecks(me(p));
            case "checks/bonus.php": return bonus(me(p), p);
            case "payments/info.php": return paymentsLimits(me(p));
            case "withdraw/calculate_total_amount.php": return totalAmount(p);
            case "withdraw/request.php": return withdraw(me(p), p);
            case "withdraw/my_requests_list.php": return myWithdrawals(me(p));
            case "other_balance/info.php": return otherBalanceInfo(me(p));
            case "other_balance/withdraw_request.php": return otherBalanceWithdraw(me(p), p);
            case "support/messages_list.php": return supportList(me(p));
            case "support/send_message.php": return supportSend(me(p), p);
            case "chat/messages_list.php": return chatList(p, base);
            case "chat/send_message.php": return chatSend(me(p), p, base);
            case "chat/shop/icons_personal_list.php": return iconsList(me(p), base);
            case "chat/shop/icon_personal_buy.php": return iconBuy(me(p), p, base);
            case "pages/chat_rules.php": return obj("text", chatRulesText());
            case "pages/info.php": return obj("text", infoText());
            case "games/balance_info.php": return gamesBalance(me(p));
            case "games/guess_number.php": return guessNumber(me(p), p);
            case "games/eagle_or_tails.php": return eagleOrTails(me(p), p);
            case "games/chests.php": return chests(me(p), p);
            case "games/wheel_of_fortune_new.php": return wheel(me(p));
            case "games/christmas_tree.php": return christmasTree(me(p));
            case "tickets/fill_info.php": return ticketsInfo(me(p));
            case "tickets/get_ticket.php": return getTicketPart(me(p));
            case "tickets/buy_ticket.php": return buyTicket(me(p));
            case "tasks/request.php": return taskRequest(me(p), p);
            default: return null;
        }
    }

    // ---- Users ----

    private JSONObject reg(Map<String, String> p) {
        String name = need(p, "name").trim();
        String phone = phone(need(p, "telephone_number"));
        String password = need(p, "password");
        String invite = need(p, "invite_code").trim();
        if (name.isEmpty()) throw new Fail(BAD_VALUE, "Введите имя.");
        if (!password.isEmpty() && password.length() < 6) throw new Fail(BAD_VALUE, "Пароль должен быть не короче 6 знаков.");
        if (!invite.isEmpty() && users.stream().noneMatch(u -> u.code == null && u.invite.equalsIgnoreCase(invite)))
            throw new Fail(BAD_VALUE, "Неверный код приглашения.");
        User old = byPhone(phone);
        if (old != null) {
            if (old.code == null) throw new Fail(REFUSED, "Этот номер уже зарегистрирован. Войдите в приложение.");
            users.remove(old); // an unconfirmed registration is replaced by the new one
            byToken.remove(old.token);
        }
        User u = new User();
        u.id = nextUserId++;
        u.token = randomString("0123456789abcdef", 32);
        u.name = name;
        u.phone = phone;
        u.password = password;
        do {
            u.invite = randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (users.stream().anyMatch(x -> x.invite.equals(u.invite)));
        if (requireVerifyCode) {
            u.code = randomString("0123456789", 4);
            lastCode = u.code;
            System.out.println("[SMS to " + phone + "] Код подтверждения: " + u.code); // SMS-gateway stand-in
        }
        users.add(u);
        byToken.put(u.token, u);
        return obj("required_verify_code", requireVerifyCode ? 1 : 0,
                "required_verify_code_sent_status", requireVerifyCode ? 1 : 0,
                "access_token", u.token);
    }

    private JSONObject login(Map<String, String> p) {
        User u = byPhone(phone(need(p, "telephone_number")));
        String password = need(p, "password");
        if (u == null || u.password.isEmpty() || !u.password.equals(password))
            throw new Fail(REFUSED, "Неверный номер телефона или пароль.");
        if (u.code != null) throw new Fail(REFUSED, "Номер не подтверждён. Зарегистрируйтесь ещё раз.");
        return obj("access_token", u.token);
    }

    private JSONObject verifyCode(Map<String, String> p) {
        String code = need(p, "code").trim();
        String type = need(p, "type");
        User u = byToken.get(p.get("access_token"));
        if (u == null) throw new Fail(BAD_TOKEN, "Неверный access_token.");
        if (!type.equals("2")) throw new Fail(BAD_VALUE, "Неизвестный тип кода.");
        if (u.code == null) throw new Fail(REFUSED, "Номер уже подтверждён.");
        if (!u.code.equals(code)) throw new Fail(REFUSED, "Неверный код.");
        u.code = null;
        return obj("access_token", u.token);
    }

    private JSONObject userInfo(User u) {
        int unread = 0;
        for (Msg m : u.support) if (m.from == null && !m.read) unread++;
        return obj("name", u.name, "verified", u.verified ? 1 : 0, "telephone_number", u.phone,
                "set_password", u.password.isEmpty() ? 0 : 1, "balance", rub(u.balanceKop),
                "support_unread_messages_count", unread);
    }

    private JSONObject setPassword(User u, Map<String, String> p) {
        String password = need(p, "password");
        if (password.length() < 6) throw new Fail(BAD_VALUE, "Пароль должен быть не короче 6 знаков.");
        if (!password.equals(need(p, "repeat_password"))) throw new Fail(BAD_VALUE, "Пароли не совпадают.");
        u.password = password;
        return obj("set_password", 1);
    }

    // ---- Payout details ----

    private JSONObject paymentsInfo(User u) {
        JSONObject r = locks(u);
        for (int i = 0; i < PURSE_KEYS.length; i++) r.put(PURSE_KEYS[i], u.purse[i]);
        r.put("description", "Укажите реквизиты, на которые будут приходить выплаты. <b>Сохранённое поле изменить нельзя</b> — "
                + "проверьте его перед сохранением или напишите в поддержку.");
        return r;
    }

    private JSONObject updatePayments(User u, Map<String, String> p) {
        int saved = 0;
        for (int i = 0; i < PURSE_FORM.length; i++) {
            String v = need(p, PURSE_FORM[i]).trim();
            if (!u.locked[i] && !v.isEmpty()) {
                u.purse[i] = v;
                u.locked[i] = true;
                saved++;
            }
        }
        JSONObject r = locks(u);
        r.put("title", saved > 0 ? "Сохранено" : "Нет изменений");
        r.put("msg", saved > 0 ? "Сохранено реквизитов: " + saved + ". Изменить их можно через службу поддержки."
                : "Новых реквизитов для сохранения нет.");
        return r;
    }

    private static JSONObject locks(User u) {
        JSONObject r = new JSONObject();
        for (int i = 0; i < PURSE_LOCKS.length; i++) r.put(PURSE_LOCKS[i], u.locked[i] ? 1 : 0);
        return r;
    }

    // ---- Receipts ----

    private JSONObject check(User u, Map<String, String> p) {
        Map<String, String> qr = new HashMap<>();
        try {
            parseForm(need(p, "content").trim(), qr);
        } catch (IllegalArgumentException e) {
            throw new Fail(BAD_VALUE, "Это не QR-код кассового чека.");
        }
        for (String k : new String[]{"t", "s", "fn", "i", "fp", "n"})
            if (qr.get(k) == null || qr.get(k).isEmpty()) throw new Fail(BAD_VALUE, "Это не QR-код кассового чека.");
        Matcher t = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})T(\\d{2})(\\d{2})(\\d{2})?").matcher(qr.get("t"));
        if (!t.matches()) throw new Fail(BAD_VALUE, "Не удалось прочитать дату чека.");
        long amount = money(qr.get("s"), "Не удалось прочитать сумму чека.");
        if (amount <= 0) throw new Fail(BAD_VALUE, "Не удалось прочитать сумму чека.");
        String key = qr.get("fn") + "/" + qr.get("i") + "/" + qr.get("fp");
        for (Check c : checks) if (c.key.equals(key)) throw new Fail(REPEATED_CHECK, "Этот чек уже был отсканирован.");
        Check c = new Check();
        c.id = checks.size() + 1;
        c.owner = u;
        c.key = key;
        c.amountKop = amount;
        c.date = t.group(3) + "." + t.group(2) + "." + t.group(1) + " " + t.group(4) + ":" + t.group(5);
        checks.add(c);
        return obj("id", c.id);
    }

    private JSONObject myChecks(User u) {
        JSONArray items = new JSONArray();
        for (int i = checks.size() - 1; i >= 0; i--) {
            Check c = checks.get(i);
            if (c.owner == u)
                items.add(obj("id", c.id, "amount", rub(c.amountKop), "date", c.date, "reward_available", c.rewarded ? 0 : 1));
        }
        return obj("count", items.size(), "items", items);
    }

    private JSONObject bonus(User u, Map<String, String> p) {
        int id = num(p, "check_id");
        String type = need(p, "type");
        if (!type.equals("1") && !type.equals("2")) throw new Fail(BAD_VALUE, "Неверный тип награды.");
        Check c = id >= 1 && id <= checks.size() ? checks.get(id - 1) : null;
        if (c == null || c.owner != u) throw new Fail(BAD_VALUE, "Чек не найден.");
        if (c.rewarded) throw new Fail(REFUSED, "Кэшбэк за этот чек уже зачислен.");
        long cashback = c.amountKop * CASHBACK_PERCENT / 100;
        c.rewarded = true;
        u.balanceKop += cashback;
        return obj("msg", "За чек #" + c.id + " на баланс зачислено " + rub(cashback) + " ₽ кэшбэка.");
    }

    // ---- Withdrawals ----

    private JSONObject paymentsLimits(User u) {
        return obj("balance", rub(u.balanceKop), "webmoney_withdraw_limit", SYSTEM_MIN_RUB[1], "yandex_money_withdraw_limit", SYSTEM_MIN_RUB[2],
                "qiwi_withdraw_limit", SYSTEM_MIN_RUB[3], "mobile_telephone_withdraw_limit", SYSTEM_MIN_RUB[4],
                "bank_card_withdraw_limit", SYSTEM_MIN_RUB[5], "sbp_withdraw_limit", SYSTEM_MIN_RUB[6]);
    }

    private JSONObject totalAmount(Map<String, String> p) {
        int system = system(need(p, "id"));
        long amount = money(need(p, "amount"), "Неверная сумма.");
        return obj("total_amount", rub(amount * (100 - SYSTEM_FEE_PERCENT[system]) / 100));
    }

    private JSONObject withdraw(User u, Map<String, String> p) {
        long amount = money(need(p, "amount"), "Введите сумму, например 150 или 150.50.");
        int system = system(need(p, "payment_system_id"));
        if (amount < SYSTEM_MIN_RUB[system] * 100L)
            throw new Fail(REFUSED, "Минимальная сумма для способа «" + SYSTEM_TITLES[system] + "» — " + SYSTEM_MIN_RUB[system] + " ₽.");
        if (amount > u.balanceKop) throw new Fail(NO_MONEY, "Недостаточно средств: на балансе " + rub(u.balanceKop) + " ₽.");
        String purse = system == 6 ? (u.purse[5] + " " + u.purse[6]).trim() : u.purse[system - 1];
        if (purse.isEmpty() || system == 6 && (u.purse[5].isEmpty() || u.purse[6].isEmpty()))
            throw new Fail(BAD_VALUE, "Укажите реквизиты для способа «" + SYSTEM_TITLES[system] + "» в настройках выплат.");
        Withdrawal w = new Withdrawal();
        w.id = withdrawals.size() + 1;
        w.user = u;
        w.system = system;
        w.amountKop = amount;
        w.purse = purse;
        w.time = System.currentTimeMillis();
        withdrawals.add(w);
        u.balanceKop -= amount;
        return obj("title", "Заявка принята", "new_balance", rub(u.balanceKop),
                "msg", "Заявка #" + w.id + " на вывод " + rub(amount) + " ₽ принята. К получению — "
                        + rub(amount * (100 - SYSTEM_FEE_PERCENT[system]) / 100) + " ₽ (комиссия " + SYSTEM_FEE_PERCENT[system] + "%).");
    }

    private JSONObject myWithdrawals(User u) {
        JSONArray items = new JSONArray();
        for (int i = withdrawals.size() - 1; i >= 0; i--) {
            Withdrawal w = withdrawals.get(i);
            if (w.user == u)
                items.add(obj("id", w.id, "payment_system_id", w.system, "payment_system_title", SYSTEM_TITLES[w.system],
                        "amount", rub(w.amountKop), "purse", w.purse, "status", w.status, "status_title", STATUS_TITLES[w.status],
                        "created_time_text", date(w.time)));
        }
        return obj("count", items.size(), "items", items);
    }

    private JSONObject otherBalanceInfo(User u) {
        return obj("balance", u.mandarins, "description", "Мандарины из игр можно обменять на рубли основного баланса: <b>"
                + MANDARINS_PER_RUB + " мандаринов = 1 ₽</b>. Минимум для обмена — " + MANDARINS_MIN_EXCHANGE + " мандаринов.");
    }

    private JSONObject otherBalanceWithdraw(User u, Map<String, String> p) {
        int amount = num(p, "amount");
        if (amount < MANDARINS_MIN_EXCHANGE) throw new Fail(REFUSED, "Минимум для обмена — " + MANDARINS_MIN_EXCHANGE + " мандаринов.");
        if (amount > u.mandarins) throw new Fail(NO_MONEY, "Недостаточно мандаринов: у Вас " + u.mandarins + ".");
        long kop = amount * 100L / MANDARINS_PER_RUB;
        u.mandarins -= amount;
        u.balanceKop += kop;
        return obj("title", "Готово", "new_balance", u.mandarins,
                "msg", "Обменяно: " + mandarins(amount) + " на " + rub(kop) + " ₽ — они уже на основном балансе.");
    }

    // ---- Support and chat ----

    private JSONObject supportList(User u) {
        JSONArray items = new JSONArray();
        for (Msg m : u.support) {
            items.add(message(m, null));
            m.read = true;
        }
        return obj("count", items.size(), "items", items);
    }

    private JSONObject supportSend(User u, Map<String, String> p) {
        Msg m = newMessage(u, need(p, "message"));
        u.support.add(m);
        return message(m, null);
    }

    private JSONObject chatList(Map<String, String> p, String base) {
        String last = p.get("last_id");
        int after = last == null ? 0 : num(p, "last_id");
        JSONArray items = new JSONArray();
        for (Msg m : chat) if (m.id > after) items.add(message(m, base));
        int lastId = chat.isEmpty() ? 0 : chat.get(chat.size() - 1).id;
        return obj("count", items.size(), "last_id", Math.max(after, lastId), "items", items);
    }

    private JSONObject chatSend(User u, Map<String, String> p, String base) {
        Msg m = newMessage(u, need(p, "message"));
        m.id = chat.size() + 1;
        chat.add(m);
        JSONObject r = message(m, base);
        r.put("id", m.id);
        return r;
    }

    private static Msg newMessage(User u, String text) {
        if (text.trim().isEmpty()) throw new Fail(BAD_VALUE, "Введите сообщение.");
        if (text.length() > CHAT_MAX_LENGTH) throw new Fail(BAD_VALUE, "Сообщение длиннее " + CHAT_MAX_LENGTH + " знаков.");
        Msg m = new Msg();
        m.from = u;
        m.text = text;
        m.time = System.currentTimeMillis();
        return m;
    }

    /** A support message (base null) or a chat message with the sender's icon in use. */
    private static JSONObject message(Msg m, String base) {
        JSONObject r = obj("user_id", m.from == null ? 0 : m.from.id, "name", m.from == null ? "Служба поддержки" : m.from.name,
                "message", m.text, "date", date(m.time), "verified", m.from == null || m.from.verified ? 1 : 0);
        if (base != null) {
            int icon = m.from.iconInUse;
            r.put("chat_icon_personal_id", icon);
            r.put("chat_icon_personal_url", icon == 0 ? "" : iconUrl(base, icon));
        }
        return r;
    }

    private static String iconUrl(String base, int id) {
        return base + "/chat/shop/icons/" + id + ".png";
    }

    private JSONObject iconsList(User u, String base) {
        JSONArray items = new JSONArray();
        for (int id = 1; id <= ICON_PRICES.length; id++)
            items.add(obj("id", id, "image_url", iconUrl(base, id), "price_other_balance", ICON_PRICES[id - 1], "purchased", u.icons.contains(id) ? 1 : 0));
        return obj("title", "Персональные иконки", "items", items, "description", "Иконка стоит рядом с Вашим именем в чате. "
                + "Купленную иконку можно снова поставить в любой момент. У Вас " + mandarins(u.mandarins) + ".");
    }

    private JSONObject iconBuy(User u, Map<String, String> p, String base) {
        int id = num(p, "id");
        if (id < 1 || id > ICON_PRICES.length) throw new Fail(BAD_VALUE, "Иконка не найдена.");
        String title;
        String msg;
        if (u.icons.contains(id)) {
            title = "Иконка установлена";
            msg = "Теперь эта иконка стоит рядом с Вашим именем в чате.";
        } else {
            int price = ICON_PRICES[id - 1];
            if (u.mandarins < price) throw new Fail(NO_MONEY, "Недостаточно мандаринов: иконка стоит " + price + ", у Вас " + u.mandarins + ".");
            u.mandarins -= price;
            u.icons.add(id);
            title = "Иконка куплена";
            msg = "Списано: " + mandarins(price) + ". Иконка уже стоит рядом с Вашим именем в чате.";
        }
        u.iconInUse = id;
        return obj("title", title, "msg", msg, "icon_image_url", iconUrl(base, id));
    }

    // ---- Pages (made from the server constants) ----

    private static String chatRulesText() {
        return "1. Будьте вежливы: оскорбления и реклама запрещены.<br>2. Сообщение — не длиннее " + CHAT_MAX_LENGTH + " знаков.<br>"
                + "3. Персональную иконку рядом с именем можно купить в магазине чата за " + ICON_PRICES[0] + "–"
                + ICON_PRICES[ICON_PRICES.length - 1] + " мандаринов.";
    }

    private static String infoText() {
        StringBuilder s = new StringBuilder("<b>Кэшбэк за чеки</b><br>Сканируйте QR-код кассового чека — на баланс вернётся "
                + CASHBACK_PERCENT + "% его суммы.<br><br><b>Вывод денег</b><br>");
        for (int i = 1; i < SYSTEM_TITLES.length; i++)
            s.append(SYSTEM_TITLES[i]).append(": от ").append(SYSTEM_MIN_RUB[i]).append(" ₽, комиссия ").append(SYSTEM_FEE_PERCENT[i]).append("%<br>");
        s.append("<br><b>Игры</b><br>В играх выигрываются мандарины: ").append(MANDARINS_PER_RUB)
                .append(" мандаринов = 1 ₽. Билет для колеса фортуны собирается из ").append(TICKET_PARTS)
                .append(" частей или покупается за ").append(TICKET_PRICE).append(" мандаринов.");
        return s.toString();
    }

    // ---- Games ----

    private JSONObject gamesBalance(User u) {
        return obj("balance", u.mandarins, "tickets_count", u.tickets);
    }

    /** Adds the win to the games balance; every ADS_EVERY-th game asks the app to show an ad. */
    private static JSONObject game(User u, int win, String msg) {
        u.mandarins += win;
        u.plays++;
        return obj("win", win > 0 ? 1 : 0, "win_amount", win, "balance", u.mandarins, "ads", u.plays % ADS_EVERY == 0 ? 1 : 0, "msg", msg);
    }

    private JSONObject guessNumber(User u, Map<String, String> p) {
        int n = choice(p, GUESS_MAX, "Введите число от 1 до " + GUESS_MAX + ".");
        int drawn = 1 + random.nextInt(GUESS_MAX);
        return n == drawn ? game(u, GUESS_WIN, "Вы угадали число " + drawn + "!")
                : game(u, 0, "Не угадали: было загадано число " + drawn + ".");
    }

    private JSONObject eagleOrTails(User u, Map<String, String> p) {
        int n = choice(p, 2, "Выберите орла или решку.");
        int drawn = 1 + random.nextInt(2);
        String side = drawn == 1 ? "Выпал орёл" : "Выпала решка";
        JSONObject r = n == drawn ? game(u, COIN_WIN, side + " — Вы угадали!") : game(u, 0, side + ". Повезёт в следующий раз!");
        r.put("result_number", drawn);
        return r;
    }

    private JSONObject chests(User u, Map<String, String> p) {
        int n = choice(p, 3, "Выберите сундук от 1 до 3.");
        int drawn = 1 + random.nextInt(3);
        JSONObject r = n == drawn ? game(u, CHEST_WIN, "В сундуке оказались мандарины!") : game(u, 0, "Сундук пуст: мандарины были в сундуке " + drawn + ".");
        r.put("number", n);
        return r;
    }

    private JSONObject wheel(User u) {
        if (u.tickets < 1) throw new Fail(NO_TICKETS, "Нужен билет, чтобы крутить колесо.");
        u.tickets--;
        int sector = random.nextInt(WHEEL.length);
        u.mandarins += WHEEL[sector][0];
        u.tickets += WHEEL[sector][1];
        return obj("other_balance", u.mandarins, "tickets_count", u.tickets, "win_tickets_count", WHEEL[sector][1], "degrees", sector * 360 / WHEEL.length);
    }

    private JSONObject christmasTree(User u) {
        int gift = 1 + random.nextInt(TREE_GIFT_MAX);
        u.mandarins += gift;
        return obj("msg", "Под ёлкой нашлось: " + mandarins(gift) + "!");
    }

    // ---- Tickets ----

    private JSONObject ticketsInfo(User u) {
        return obj("counter", u.parts, "progress", u.parts + " из " + TICKET_PARTS, "next_wait_time_seconds", waitSeconds(u),
                "buy_ticket_button_text", "Купить за " + TICKET_PRICE + " мандаринов",
                "description", "Одна часть билета — за просмотр рекламы, не чаще раза в " + PART_WAIT_SECONDS + " сек. "
                        + TICKET_PARTS + " частей — это билет для колеса фортуны.");
    }

    private JSONObject getTicketPart(User u) {
        int wait = waitSeconds(u);
        if (wait > 0) {
            Fail f = new Fail(REFUSED, "Следующую часть билета можно получить через " + wait + " сек.");
            f.title = "Подождите";
            throw f;
        }
        if (u.parts >= TICKET_PARTS) u.parts = 0;
        u.parts++;
        if (u.parts == TICKET_PARTS) u.tickets++;
        u.nextPartAt = System.currentTimeMillis() + PART_WAIT_SECONDS * 1000L;
        return obj("counter", u.parts, "progress", u.parts + " из " + TICKET_PARTS, "tickets_count", u.tickets, "next_wait_time_seconds", waitSeconds(u));
    }

    private JSONObject buyTicket(User u) {
        if (u.mandarins < TICKET_PRICE) throw new Fail(NO_MONEY, "Билет стоит " + TICKET_PRICE + " мандаринов, у Вас " + u.mandarins + ".");
        u.mandarins -= TICKET_PRICE;
        u.tickets++;
        return obj("other_balance", u.mandarins, "tickets_count", u.tickets);
    }

    private static int waitSeconds(User u) {
        long ms = u.nextPartAt - System.currentTimeMillis();
        return ms <= 0 ? 0 : (int) ((ms + 999) / 1000);
    }

    // ---- Tasks ----

    private JSONObject taskRequest(User u, Map<String, String> p) {
        String id = String.valueOf(num(p, "id"));
        if (need(p, "field_value").trim().isEmpty()) throw new Fail(BAD_VALUE, "Заполните поле.");
        if (!u.tasks.add(id)) throw new Fail(REFUSED, "Заявка по этому заданию уже отправлена.");
        taskRequests++;
        return obj("msg", "Заявка #" + taskRequests + " отправлена на проверку.");
    }

    // ---- Helpers ----

    private User me(Map<String, String> p) {
        User u = byToken.get(p.get("access_token"));
        if (u == null) throw new Fail(BAD_TOKEN, "Неверный access_token. Войдите в приложение заново.");
        if (u.code != null) throw new Fail(BAD_TOKEN, "Подтвердите номер телефона кодом из SMS.");
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new Fail(BAD_VALUE, "Не передан параметр " + key + ".");
        return v;
    }

    private static int num(Map<String, String> p, String key) {
        String v = need(p, key).trim();
        if (!v.matches("\\d{1,9}")) throw new Fail(BAD_VALUE, "Неверное значение параметра " + key + ".");
        return Integer.parseInt(v);
    }

    /** A number from 1 to max (the player's pick in a game). */
    private static int choice(Map<String, String> p, int max, String msg) {
        String v = need(p, "number").trim();
        if (!v.matches("\\d{1,9}") || Integer.parseInt(v) < 1 || Integer.parseInt(v) > max) throw new Fail(BAD_VALUE, msg);
        return Integer.parseInt(v);
    }

    private static int system(String v) {
        if (!v.trim().matches("[1-6]")) throw new Fail(BAD_VALUE, "Выберите способ вывода.");
        return Integer.parseInt(v.trim());
    }

    private static String phone(String v) {
        String s = v.replaceAll("[\\s()-]", "");
        if (!s.matches("\\+?\\d{10,15}")) throw new Fail(BAD_VALUE, "Неверный номер телефона.");
        return s;
    }

    /** Rubles ("150", "150.5", "150,50") to kopecks. */
    private static long money(String v, String msg) {
        String s = v.trim().replace(',', '.');
        if (!s.matches("\\d{1,9}(\\.\\d{1,2})?")) throw new Fail(BAD_VALUE, msg);
        return new BigDecimal(s).movePointRight(2).longValueExact();
    }

    private static String mandarins(int n) {
        int d = n % 10, h = n % 100;
        return n + (d == 1 && h != 11 ? " мандарин" : d >= 2 && d <= 4 && (h < 12 || h > 14) ? " мандарина" : " мандаринов");
    }

    private static String rub(long kop) {
        return String.format(Locale.US, "%d.%02d", kop / 100, kop % 100);
    }

    private static String date(long ms) {
        return DATE.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));
    }

    private static String randomString(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }
}
