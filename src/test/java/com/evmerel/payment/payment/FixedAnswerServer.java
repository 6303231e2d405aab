/*
 * Answers every request on a loopback port chosen by the system with one fixed JSON body, and
 * counts the requests. Its constructor sets the "payment.server" property to its own address, so
 * code built after it talks to it. stop shuts it down at once, and the property stays set.
 */
package com.evmerel.payment.payment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** A server on 127.0.0.1 that answers every request with the same JSON and counts them; the code is pointed at it. */
public final class FixedAnswerServer {
    /**
     * Atomic because handlers run on the server's own thread while tests read the count.
     */
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public FixedAnswerServer(String json) throws IOException {
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.setProperty("payment.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }
}
