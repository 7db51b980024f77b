/*
 * Checks how a crawl logs in with credentials from a JSON file or from the inline basicAuth,
 * digestAuth and ntlmAuth lists, each scoped to a host and port. Also checks the messages that
 * config validation gives for bad entries. Small HttpHandlers play the server side of Basic,
 * Digest and NTLM, answering 401 with a challenge until a correct Authorization header arrives.
 */
package crawler.fetch.impl.http;

import static crawler.host.TestSite.config;
import static crawler.host.TestSite.crawl;
import static crawler.host.TestSite.send;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;

import crawler.host.TestSite;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsTest {

    @TempDir
    Path dir;

    @BeforeEach
    void container() {
        // Credential files are written below this directory, in a folder named after the crawl id,
        // and the config names them relative to it.
        System.setProperty("container.dir", dir.toString());
    }

    private static HttpHandler basic(String user, String password) {
        // Built once from the expected pair; any other header, or none, gets a 401 with a Basic
        // challenge.
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
        return ex -> {
            if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 200, "text/plain", "basic ok");
            } else {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"r\"");
                send(ex, 401, "text/plain", "who?");
            }
        };
    }

    private static String md5(String s) throws Exception {
        // %032x keeps the leading zeros that BigInteger drops, so every hash is 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
    }

    /** Digest with MD5 and qop=auth, realm "r" and a fixed nonce. */
    private static HttpHandler digest(String user, String password) {
        return ex -> {
            Map<String, String> p = new HashMap<>();
            // String.valueOf turns a missing header into "null", which fails the Digest prefix
            // test and leaves p empty.
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
            while (auth.startsWith("Digest ") && m.find()) {
                p.put(m.group(1), m.group(2));
            }
            try {
                // The qop=auth response is MD5 of HA1, nonce, nc, cnonce, "auth" and HA2, joined
                // by colons. HA1 is MD5 of user, realm r and password; HA2 is MD5 of GET and the
                // uri. A missing parameter enters as "null" and cannot match.
                String response = md5(md5(user + ":r:" + password) + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce")
                                      + ":auth:" + md5("GET:" + p.get("uri")));
                if (user.equals(p.get("username")) && response.equals(p.get("response"))) {
                    send(ex, 200, "text/plain", "digest ok");
                    return;
                }
            } catch (Exception e) {
                // The handler may only throw IOException, so checked exceptions from md5 are
                // wrapped.
                throw new IllegalStateException(e);
            }
            // This nonce must equal the one used in the response formula.
            ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"r\", nonce=\"n0nce\", qop=\"auth\"");
            send(ex, 401, "text/plain", "who?");
        };
    }

    private static String error(TestSite.Crawl crawl, String id) {
        // Empty when there is no error, so endsWith assertions fail rather than throw.
        return crawl.item(id).has("error") ? crawl.item(id).get("error").getAsString() : "";
    }

    @Test
    void credentialsFileLogsInWithBasicAndDigestScopedToHostAndPortAndBadFilesAreConfigErrors() throws Exception {
        try (TestSite site = new TestSite(); TestSite other = new TestSite()) {
            site.handle("/basic", basic("ann", "pw1")).handle("/digest", digest("bob", "pw2"));
            other.handle("/basic", basic("ann", "pw1"));
            // The greedy ".*:" strips up to the last colon, so a URL ending ":5555" yields 5555.
            int port = Integer.parseInt(site.url("").replaceAll(".*:", ""));
            Files.createDirectories(dir.resolve("c1"));
            // Both entries name site's port, so other, on its own port, matches neither.
            Files.writeString(dir.resolve("c1/creds.json"),
                "[{\"type\":\"basic\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"userName\":\"ann\",\"password\":\"pw1\"},"
                + "{\"type\":\"digest\",\"host\":\"127.0.0.1\",\"port\":" + port + ",\"userName\":\"bob\",\"password\":\"pw2\"}]");
            // The file wins over the auth lists, whose wrong password is not used.
            TestSite.Crawl crawl = crawl(dir, config(
                "\"id\":\"c1\",\"startLinks\":[\"" + site.url("/basic") + "\",\"" + site.url("/digest") + "\",\""
                + other.url("/basic") + "\"]",
                "\"credentialsFile\":\"creds.json\",\"basicAuth\":[{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"userName\":\"ann\",\"password\":\"wrong\"}]"));
            assertEquals(0, crawl.exitCode, crawl.output);
            assertEquals("basic ok", crawl.item(site.url("/basic")).get("content").getAsString());
            assertEquals("digest ok", crawl.item(site.url("/digest")).get("content").getAsString());
            // With no credential for its port, other's 401 stands and becomes the item error.
            assertTrue(error(crawl, other.url("/basic")).endsWith("Non-OK HTTP status: 401"), crawl.output);
        }
        // Truncated JSON, while none.json is never written; both must end the crawl with exit code
        // 1 and the same single message.
        Files.writeString(dir.resolve("c1/bad.json"), "[{\"type\":\"basic\",");
        for (String file : new String[] {"none.json", "bad.json"}) {
            TestSite.Crawl crawl = crawl(dir, config("\"id\":\"c1\",\"startLinks\":[\"http://127.0.0.1:1/\"]",
                                                     "\"credentialsFile\":\"" + file + "\""));
            assertEquals(1, crawl.exitCode);
            assertEquals("credentialsFile: Failed to initialize credentials from file", crawl.output.trim());
        }
    }

    @Test
    void authListsLogInWithBasicDigestAndNtlmAndAWrongPasswordIsAnError() throws Exception {
        try (TestSite site = new TestSite()) {
            List<String> type3 = new ArrayList<>();
            // A 32-byte little-endian NTLM type 2 message: the NTLMSSP signature, type 2, an empty
            // target-name buffer, a flags word and an 8-byte server challenge.
            ByteBuffer challenge = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .put("NTLMSSP\0".getBytes(ISO_8859_1)).putInt(2).putLong(0).putInt(0x201).putLong(42);
            site.handle("/basic", basic("ann", "pw1")).handle("/digest", digest("bob", "pw2")).handle("/ntlm", ex -> {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // substring(5) strips "NTLM ". Byte 8 is the low byte of the message type after
                // the 8-byte signature. With no header, nine zero bytes give 0 and a bare NTLM
                // challenge; type 1 gets the type 2 challenge; type 3 is recorded and accepted.
                byte[] msg = auth == null ? new byte[9] : Base64.getDecoder().decode(auth.substring(5));
                if (msg[8] == 3) {
                    type3.add(new String(msg, ISO_8859_1));
                    send(ex, 200, "text/plain", "ntlm ok");
                } else {
                    ex.getResponseHeaders().set("WWW-Authenticate",
                        msg[8] == 1 ? "NTLM " + Base64.getEncoder().encodeToString(challenge.array()) : "NTLM");
                    send(ex, 401, "text/plain", "who?");
                }
            });
            String hostPort = "\"host\":\"127.0.0.1\",\"port\":" + site.url("").replaceAll(".*:", "");
            // basicAuth holds a wrong password, so /basic must fail, while the digest and NTLM
            // entries are correct.
            TestSite.Crawl crawl = crawl(dir, config(
                "\"id\":\"c2\",\"startLinks\":[\"" + site.url("/basic") + "\",\"" + site.url("/digest") + "\",\""
                + site.url("/ntlm") + "\"]",
                "\"basicAuth\":[{" + hostPort + ",\"userName\":\"ann\",\"password\":\"wrong\"}],"
                + "\"digestAuth\":[{" + hostPort + ",\"userName\":\"bob\",\"password\":\"pw2\"}],"
                + "\"ntlmAuth\":[{" + hostPort + ",\"userName\":\"cy\",\"password\":\"pw3\",\"domain\":\"CORP\","
                + "\"workstation\":\"WS7\"}]"));
            assertTrue(error(crawl, site.url("/basic")).endsWith("Non-OK HTTP status: 401"), crawl.output);
            assertEquals("digest ok", crawl.item(site.url("/digest")).get("content").getAsString());
            assertEquals("ntlm ok", crawl.item(site.url("/ntlm")).get("content").getAsString());
            for (String field : new String[] {"CORP", "cy", "WS7"}) {
                // Type 3 carries domain, user and workstation in UTF-16LE. Reading those bytes as
                // ISO-8859-1 gives one char per byte, so contains can search the raw message; "cy"
                // becomes c, NUL, y, NUL.
                assertTrue(type3.get(0).contains(new String(field.getBytes(UTF_16LE), ISO_8859_1)), field);
            }
        }
    }

    @Test
    void validateConfigReportsEachIncompleteCredentialWithEveryMissingField() throws Exception {
        String start = "\"startLinks\":[\"http://127.0.0.1:1/\"]";
        // The ntlm entry has only host and domain, and the form and saml entries only ttl. Each
        // must be reported with every missing field, each followed by "; ".
        TestSite.Crawl lists = crawl(dir, config("\"id\":\"v1\"," + start,
            "\"ntlmAuth\":[{\"host\":\"h\",\"domain\":\"d\"}],\"formAuth\":[{\"ttl\":5}],\"samlAuth\":[{\"ttl\":5}]"));
        assertEquals(1, lists.exitCode);
        for (String missing : new String[] {"missing 'port'; missing 'userName'; missing 'password'; ",
                                            "missing 'action'; missing 'params'; ", "missing 'loginUrl'; missing 'params'; "}) {
            assertTrue(lists.output.contains(" of 3 is mal-formatted or incomplete: " + missing), lists.output);
        }
        Files.createDirectories(dir.resolve("v2"));
        // The unknown type is reported as missing or invalid; the complete second entry adds
        // nothing, since the whole output is that one message.
        Files.writeString(dir.resolve("v2/creds.json"),
            "[{\"type\":\"kerberos\"},{\"type\":\"basic\",\"host\":\"h\",\"port\":0,\"userName\":\"u\",\"password\":\"p\"}]");
        TestSite.Crawl file = crawl(dir, config("\"id\":\"v2\"," + start, "\"credentialsFile\":\"creds.json\""));
        assertEquals("credentialsFile: Credential #1 of 2 is mal-formatted or incomplete: missing or invalid 'type';",
                     file.output.trim());
    }
}
