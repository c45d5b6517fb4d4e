package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLSocketFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the phone's API server on 127.0.0.1, started by the program from its settings. */
class ApiServerTest {

    @TempDir
    static Path home;
    static HttpServer web;
    static Map<String, String> stored = new ConcurrentHashMap<>();

    /** A local HTTP server: GET answers the stored text of the path, PUT/POST store it. */
    @BeforeAll
    static void webServer() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (!x.getRequestMethod().equals("GET")) stored.put(path, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = stored.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(stored.containsKey(path) ? 200 : 404, body.length > 0 ? body.length : -1);
            x.getResponseBody().write(body);
            x.close();
        });
        web.start();
    }

    @AfterAll
    static void stopWeb() {
        web.stop(0);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static QuariVia startWithApi(String... settings) throws Exception {
        StartTest.home = home;
        QuariVia phone = StartTest.start(settings);
        assertNotNull(phone.apiserver);
        return phone;
    }

    /** Sends the request on a new TCP connection (in the given pieces) and reads the answer. */
    static String tcp(int port, String... pieces) throws Exception {
        Socket s = null;
        for (int i = 0; i < 50 && s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        try (Socket c = s) {
            c.setSoTimeout(10000);
            OutputStream out = c.getOutputStream();
            for (String p : pieces) {
                out.write(p.getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(200);
            }
            InputStream in = c.getInputStream();
            StringBuilder sb = new StringBuilder();
            while (sb.toString().startsWith("HTTP/") ? !complete(sb.toString()) : !sb.toString().endsWith("\r\n")) {
                sb.append((char) in.read());
            }
            return sb.toString();
        }
    }

    static boolean complete(String http) {
        int end = http.indexOf("\r\n\r\n");
        if (end < 0) return false;
        int length = Integer.parseInt(http.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        return http.getBytes(StandardCharsets.UTF_8).length - end - 4 >= length;
    }

    @Test
    void commandsOverTcpInBothFramingsAndAsHttp() throws Exception {
        int port = freePort();
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "userdirectory=" + home + "/tcp/");
        try {
            assertEquals("APIREQUEST:API_TestEchoRPARAM1:helloRPARAM2:APIRESULT:hello\r\n", tcp(port, "API_TestEcho,hello\r\n"));
            assertTrue(tcp(port, "BOFCOMMANDBOFLINEAPI_TestEchoEOFLINEBOFLINEecho=framedEOFLINEEOFCOMMAND").endsWith("APIRESULT:framed\r\n"));
            assertTrue(tcp(port, "API_SetParameter,param=username,value=apiuser\r\n").endsWith("APIRESULT:OK\r\n"));
            assertEquals("apiuser", phone.GetFieldUsername());
            assertTrue(tcp(port, "API_GetStatus\r\n").endsWith("APIRESULT:Idle\r\n"));
            assertTrue(tcp(port, "API_Poll\r\n").contains("START,api"));

            String plain = tcp(port, "GET /?function=API_TestEcho&echo=over%20http HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
            assertTrue(plain.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(plain.contains("Content-Type: text/plain\r\n"));
            assertTrue(plain.endsWith("APIRESULT:over http"));
            String json = tcp(port, "POST /json HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n\r\n"
                    + "{\"function\":\"API_TestEcho\",\"echo\":\"j\"}\r\n");
            assertTrue(json.contains("Content-Type: application/json\r\n"));
            assertTrue(json.contains("\"code\": 200,\r\n  \"text\": \"APIREQUEST:API_TestEchoRPARAM1:RPARAM2:APIRESULT:j\",\r\n  \"frequest\": \"API_TestEcho\""));

            // the answer's text escaped in JSON and XML
            json = tcp(port, "POST /json?function=API_TestEcho&echo=say%20%22hi%22 HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + "Content-Type: application/json\r\n\r\n{\"lines\":\"1\"}\r\n");
            assertTrue(json.contains("APIRESULT:say \\\"hi\\\"\","), json);
            String xml = tcp(port, "POST /xml HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/xml\r\n\r\n"
                    + "<function>API_TestEcho</function><echo>a%3Cb%26c</echo>\r\n");
            assertTrue(xml.contains("<text>APIREQUEST:API_TestEchoRPARAM1:RPARAM2:APIRESULT:a&lt;b&amp;c</text>"), xml);

            // error paths: no function name, an unknown function, a request in two reads
            assertEquals("ERROR: no function name parameter\r\n", tcp(port, "BOFCOMMANDBOFLINEecho=xEOFLINEEOFCOMMAND"));
            assertEquals("ERROR: no such function API_Nothing\r\n", tcp(port, "API_Nothing,1\r\n"));
            assertTrue(tcp(port, "API_Test", "Echo,split\r\n").endsWith("APIRESULT:split\r\n"));

            // the licence: a limit is reported, no key is accepted
            assertTrue(tcp(port, "API_HasLicenseLimit\r\n").endsWith("APIRESULT:true\r\n"));
            assertTrue(tcp(port, "API_EnterLicKey,lickey=ABCD-1234\r\n").endsWith("APIRESULT:ERROR: invalid license key\r\n"));
            assertFalse(ConfigStore.isLicensed());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void onlyThisMachineAndItsOwnPagesDriveTheApi() throws Exception {
        int port = freePort();
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "userdirectory=" + home + "/origin/");
        try {
            String get = "GET /?function=API_SetParameter&param=username&value=";
            String frame = "BOFCOMMANDBOFLINEAPI_SetParameterEOFLINEBOFLINEusernameEOFLINEBOFLINEframeEOFLINEEOFCOMMAND";
            assertTrue(tcp(port, "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: https://other.example\r\n\r\n" + frame + frame).endsWith("refused"));
            assertTrue(tcp(port, get + "page HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: https://other.example\r\n\r\n").endsWith("refused"));
            assertTrue(tcp(port, get + "image HTTP/1.1\r\nHost: 127.0.0.1\r\nSec-Fetch-Site: cross-site\r\n\r\n").endsWith("refused"));
            assertNotEquals("page", phone.GetFieldUsername());
            assertNotEquals("image", phone.GetFieldUsername());
            assertNotEquals("frame", phone.GetFieldUsername());
            assertTrue(tcp(port, get + "own HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://localhost:8080\r\n\r\n").endsWith("APIRESULT:OK"));
            assertEquals("own", phone.GetFieldUsername());
            assertTrue(phone.apiserver.serverSocket.getInetAddress().isLoopbackAddress());
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void contactsBlacklistAndFilesAreKeptAcrossStarts() throws Exception {
        int port = freePort();
        String dir = "userdirectory=" + home + "/keep/";
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", dir);
        assertTrue(tcp(port, "API_AddContact,params=bob;sip:bob@example.org;123\r\n").endsWith("APIRESULT:OK\r\n"));
        assertTrue(tcp(port, "API_AddContact,params=name=carol;phone=456\r\n").endsWith("APIRESULT:OK\r\n"));
        assertTrue(tcp(port, "API_DelContact,name=carol\r\n").endsWith("APIRESULT:OK\r\n"));
        assertTrue(tcp(port, "API_DelContact,name=carol\r\n").endsWith("APIRESULT:ERROR: not found\r\n"));
        tcp(port, "API_SetBlacklist,str=111;222\r\n");
        tcp(port, "API_AddToBlacklist,str=333\r\n");
        tcp(port, "API_AddToBlacklist,str=222\r\n");
        assertTrue(tcp(port, "API_SaveFile,filename=notes.txt,content=kept text\r\n").endsWith("APIRESULT:OK\r\n"));
        assertTrue(tcp(port, "API_SaveFile,filename=../out.txt,content=x\r\n").contains("ERROR"));
        StartTest.stop(phone);

        phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", dir);
        try {
            assertTrue(tcp(port, "API_GetContactSIP,name=123\r\n").endsWith("APIRESULT:sip:bob@example.org\r\n"));
            assertTrue(tcp(port, "API_GetContacts\r\n").endsWith("APIRESULT:bob,sip:bob@example.org,123,\r\n"));
            assertTrue(tcp(port, "API_GetBlacklist\r\n").endsWith("APIRESULT:111,222,333\r\n"));
            assertTrue(tcp(port, "API_LoadFile,filename=notes.txt\r\n").endsWith("APIRESULT:kept text\r\n"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void commandsOverUdpAndHttpRequestsToAServer() throws Exception {
        int port = freePort();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        stored.put("/hello", "hello from the server");
        QuariVia phone = startWithApi("wpapiudplistenport=" + port, "wpapilistenport=0", "http_addr=" + base + "/store",
                "userdirectory=" + home + "/udp/");
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(10000);
            java.util.function.Function<String, String> call = request -> {
                try {
                    byte[] b = request.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
                    DatagramPacket answer = new DatagramPacket(new byte[65536], 65536);
                    udp.receive(answer);
                    return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            Thread.sleep(500);
            assertTrue(call.apply("API_TestEcho,echo=datagram\r\n").endsWith("APIRESULT:datagram\r\n"));
            assertTrue(call.apply("API_HTTPGet,url=" + base + "/hello\r\n").endsWith("APIRESULT:hello from the server\r\n"));
            assertTrue(call.apply("API_HTTPGet,url=" + base + "/missing\r\n").contains("APIRESULT:ERROR: 404"));
            assertTrue(call.apply("API_HTTPPost,url=" + base + "/posted,data=the body\r\n").endsWith("APIRESULT:the body\r\n"));
            assertTrue(call.apply("API_SaveFileRemote,filename=f.txt,content=remote text\r\n").endsWith("APIRESULT:OK\r\n"));
            for (int i = 0; i < 50 && !stored.containsKey("/store/f.txt"); i++) Thread.sleep(100);
            assertEquals("remote text", stored.get("/store/f.txt"));
            assertTrue(call.apply("API_LoadFileRemoteSync,filename=f.txt\r\n").endsWith("APIRESULT:remote text\r\n"));
            assertTrue(call.apply("API_HTTPReqAsync,url=" + base + "/hello\r\n").endsWith("APIRESULT:OK\r\n"));
            String events = "";
            for (int i = 0; i < 50 && !events.contains("HTTPANSWER"); i++) {
                Thread.sleep(100);
                events += call.apply("API_Poll\r\n");
            }
            assertTrue(events.contains("HTTPANSWER," + base + "/hello,hello from the server"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void shortRequestsAreAnsweredOverTcpAndUdp() throws Exception {
        int port = freePort();
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "userdirectory=" + home + "/short/");
        try {
            assertEquals("APIREQUEST:API_VADRPARAM1:RPARAM2:APIRESULT:0\r\n", tcp(port, "API_VAD\r\n"));
        } finally {
            StartTest.stop(phone);
        }
        phone = startWithApi("wpapiudplistenport=" + port, "wpapilistenport=0", "userdirectory=" + home + "/short/");
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(10000);
            Thread.sleep(500);
            udp.send(new DatagramPacket("API_Test".getBytes(StandardCharsets.UTF_8), 8, InetAddress.getByName("127.0.0.1"), port));
            DatagramPacket answer = new DatagramPacket(new byte[1000], 1000);
            udp.receive(answer);
            assertEquals("APIREQUEST:API_TestRPARAM1:RPARAM2:APIRESULT:OK\r\n", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void commandsOverTlsWithTheKeyStoreOfJava() throws Exception {
        String store = new java.io.File("stubs/relay.p12").getAbsolutePath();
        System.setProperty("javax.net.ssl.keyStore", store);
        System.setProperty("javax.net.ssl.keyStorePassword", "relaypass");
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "relaypass");
        int port = freePort();
        QuariVia phone = startWithApi("wpapitlslistenport=" + port, "wpapilistenport=0", "wpapiudplistenport=0", "userdirectory=" + home + "/tls/");
        try {
            for (int i = 0; i < 50 && phone.apiserver.serverSocket == null; i++) Thread.sleep(100);
            try (Socket s = SSLSocketFactory.getDefault().createSocket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write("API_TestEcho,echo=secret\r\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("APIREQUEST:API_TestEchoRPARAM1:secretRPARAM2:APIRESULT:secret",
                        new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        } finally {
            StartTest.stop(phone);
            ConfigStore.wpApiTlsPort = 0;
        }
    }

    @Test
    void aFormPostReadsItsLastField() throws Exception {
        int port = freePort();
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "userdirectory=" + home + "/form/");
        try {
            String body = "function=API_TestEcho&echo=last";
            assertTrue(tcp(port, "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).endsWith("APIRESULT:last"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void anHttpAnswerCarriesNoArgumentsOfTheRequestBefore() throws Exception {
        int port = freePort();
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "userdirectory=" + home + "/args/");
        try {
            assertTrue(tcp(port, "BOFCOMMANDBOFLINEAPI_SetParameterEOFLINEBOFLINEusernameEOFLINEBOFLINEbobEOFLINEEOFCOMMAND")
                    .startsWith("APIREQUEST:API_SetParameterRPARAM1:usernameRPARAM2:bobAPIRESULT:"));
            assertTrue(tcp(port, "GET /?function=API_TestEcho&echo=web HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
                    .endsWith("\r\n\r\nAPIREQUEST:API_TestEchoRPARAM1:RPARAM2:APIRESULT:web"));
            tcp(port, "BOFCOMMANDBOFLINEAPI_SetParameterEOFLINEBOFLINEusernameEOFLINEBOFLINEbobEOFLINEEOFCOMMAND");
            assertEquals("APIREQUEST:API_TestEchoRPARAM1:commaRPARAM2:APIRESULT:comma\r\n", tcp(port, "API_TestEcho,comma\r\n"));
        } finally {
            StartTest.stop(phone);
        }
    }

    @Test
    void aFileSavedOnAnFtpServerIsReportedStored(@TempDir Path ftpHome) throws Exception {
        int ftpPort = freePort();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(ftpHome.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        int port = freePort();
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "ftp_addr=ftp://alice:secret@127.0.0.1:" + ftpPort,
                "userdirectory=" + home + "/ftp/");
        try {
            assertTrue(tcp(port, "API_Poll\r\n").contains("START,api"));
            assertTrue(tcp(port, "API_SaveFileRemote,filename=f.txt,content=over ftp\r\n").endsWith("APIRESULT:OK\r\n"));
            String events = "";
            for (int i = 0; i < 50 && !events.contains("SAVEFILEREMOTE"); i++) events += tcp(port, "API_Poll\r\n");
            assertTrue(events.contains("SAVEFILEREMOTE,f.txt,OK"), events);
            assertEquals("over ftp", Files.readString(ftpHome.resolve("f.txt")));
        } finally {
            StartTest.stop(phone);
            ftp.stop();
        }
    }

    @Test
    void aUserDirectoryWithoutATrailingSeparatorHoldsTheFiles() throws Exception {
        int port = freePort();
        Path dir = home.resolve("nosep");
        QuariVia phone = startWithApi("wpapilistenport=" + port, "wpapiudplistenport=0", "userdirectory=" + dir, "canlogtofile=true",
                "serveraddress=kept.example.org");
        assertTrue(tcp(port, "API_AddContact,params=bob;sip:bob@example.org;123\r\n").endsWith("APIRESULT:OK\r\n"));
        StartTest.stop(phone);
        for (String name : new String[] {"quarivia.cfg", "contacts.txt", "log.txt"}) {
            assertTrue(Files.isRegularFile(dir.resolve(name)), name);
            assertFalse(Files.exists(home.resolve("nosep" + name)), name);
        }
    }
}
