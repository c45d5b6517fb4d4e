/*
 * Supplies the configured proxy username and password when Java's networking asks for credentials.
 * It answers proxy requests only, and it reads the settings at each request, so later changes
 * apply.
 */
package quarivia;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Answers the proxies' authentication requests of Java's own network code with the proxy credentials. */
class ProxyAuthenticator extends Authenticator {

    ConfigStore context;

    ProxyAuthenticator(ConfigStore context) {
        this.context = context;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Server (non-proxy) requests and an empty proxy username get null, meaning no credentials
        // are offered.
        if (getRequestorType() != RequestorType.PROXY || context.proxyUsername.length() < 1) return null;
        return new PasswordAuthentication(context.proxyUsername, context.proxyPassword.toCharArray());
    }
}
