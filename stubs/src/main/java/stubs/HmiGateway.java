/*
 * Stand-in for the HMI gateway and the back end behind it. Customers come from a
 * data file, are kept in memory and changed as asked; each command gets a JSON answer.
 * Usage: HmiGateway [port] [data file]   (defaults 8085 and stubs/hmi-customers.json)
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HmiGateway {

    static class Account {
        String account_number;
        String account_type;
        double balance;
    }

    static class Customer {
        String mobile;
        String fullname;
        String pin;
        List<Account> accounts;
    }

    private static final String[] PRODUCTS = {"A.I.C", "E.P.C", "H.I.P"};

    private final List<Customer> customers;
    private long nextAccount = 1039000001L;

    HmiGateway(List<Customer> customers) {
        this.customers = customers;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String dataFile = args.length > 1 ? args[1] : "stubs/hmi-customers.json";
        HttpServer server = start(port, dataFile);
        System.out.println("HMI gateway stand-in on http://localhost:" + server.getAddress().getPort() + "/vasgate");
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8");
        HmiGateway gateway = new HmiGateway(new Gson().<List<Customer>>fromJson(data, new TypeToken<List<Customer>>() {}.getType()));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vasgate", exchange -> {
            byte[] body = gateway.answer(param(exchange.getRequestURI().getRawQuery(), "command")).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    synchronized String answer(String command) {
        String[] part = command.split("#", -1);
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            switch (part[0].toLowerCase()) {
                case "check customer": {
                    Customer customer = customer(part[1]);
                    reply.put("response", customer == null ? "no" : "yes");
                    if (customer != null) {
                        reply.put("fullname", customer.fullname);
                        reply.put("pin", customer.pin == null ? "" : customer.pin);
                    }
                    break;
                }
                case "verify": {
                    List<Map<String, String>> items = new ArrayList<>();
                    Customer customer = customer(part[1]);
                    for (Account account : customer == null ? new ArrayList<Account>() : customer.accounts) {
                        Map<String, String> item = new LinkedHashMap<>();
                        item.put("account_number", account.account_number);
                        item.put("account_type", account.account_type);
                        items.add(item);
                    }
                    reply.put("items", items);
                    break;
                }
                case "update pin": {
                    Customer customer = customer(part[1]);
                    boolean done = customer != null && !part[2].isEmpty();
                    if (done) {
                        customer.pin = part[2];
                    }
                    reply.put("response", done ? "success" : "unsuccessful");
                    break;
                }
                case "add product": {
                    Customer customer = customer(part[1]);
                    String product = product(part[2]);
                    double amount = Double.parseDouble(part[5]);
                    if (customer == null || product == null || amount <= 0) {
                        return failed("400", command);
                    }
                    Account account = new Account();
                    account.account_number = newAccountNumber();
                    account.account_type = product;
                    account.balance = amount;
                    customer.accounts.add(account);
                    reply.put("status", "201");
                    reply.put("account_number", account.account_number);
                    break;
                }
                case "redemption": {
                    Account account = account(part[1]);
                    double amount = Double.parseDouble(part[2]);
                    if (account == null || amount <= 0 || amount > account.balance) {
                        return failed("400", command);
                    }
                    account.balance -= amount;
                    reply.put("status", "201");
                    break;
                }
                case "statement":
                    if (account(part[1]) == null) {
                        return failed("404", command);
                    }
                    reply.put("status", "200");
                    break;
                case "balance check": {
                    Customer owner = owner(part[1]);
                    boolean pinOk = owner != null && owner.pin != null && !owner.pin.isEmpty() && owner.pin.equals(part[2]);
                    reply.put("response", pinOk ? String.valueOf(account(part[1]).balance) : "Invalid account or PIN");
                    break;
                }
                default:
                    reply.put("response", "Unknown command");
            }
        } catch (RuntimeException e) {
            return failed("400", command);
        }
        return new Gson().toJson(reply);
    }

    /* A failure echoes the request it refuses. */
    private static String failed(String status, String command) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("response", "failed");
        reply.put("request", command);
        return new Gson().toJson(reply);
    }

    private Customer customer(String mobile) {
        for (Customer customer : customers) {
            if (customer.mobile.equals(mobile)) {
                return customer;
            }
        }
        return null;
    }

    private Customer owner(String accountNumber) {
        for (Customer customer : customers) {
            for (Account account : customer.accounts) {
                if (account.account_number.equals(accountNumber)) {
                    return customer;
                }
            }
        }
        return null;
    }

    private Account account(String accountNumber) {
        Customer owner = owner(accountNumber);
        for (Account account : owner == null ? new ArrayList<Account>() : owner.accounts) {
            if (account.account_number.equals(accountNumber)) {
                return account;
            }
        }
        return null;
    }

    private static String product(String type) {
        for (String product : PRODUCTS) {
            if (product.replace(".", "").equalsIgnoreCase(type)) {
                return product;
            }
        }
        return null;
    }

    private String newAccountNumber() {
        String number;
        do {
            number = String.valueOf(nextAccount++);
        } while (owner(number) != null);
        return number;
    }
}
