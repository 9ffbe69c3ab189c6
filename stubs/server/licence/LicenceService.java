/*
 * Stand-in for the licence web service (SOAP 1.1 at the app's SERVICE_URL), which can't be had here:
 * a small HTTP server on 127.0.0.1 that refuses every licence, answering each
 * GetFunctionActivationNumber call with a result that begins with "ERR". The app reaches it through
 * the JVM's standard proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
 * service address in the app stays as it is.
 * Run: java stubs/server/licence/LicenceService.java PORT
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceService {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            boolean licenceCall = action != null && action.contains("GetFunctionActivationNumber");
            String body = licenceCall
                    ? "<GetFunctionActivationNumberResponse xmlns=\"http://tempuri.org/\"><GetFunctionActivationNumberResult>"
                    + "ERR: brak licencji</GetFunctionActivationNumberResult></GetFunctionActivationNumberResponse>"
                    : "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown SOAPAction</faultstring></soap:Fault>";
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(licenceCall ? 200 : 500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Licence service stand-in (refuses every licence) on 127.0.0.1:" + args[0]);
    }
}
