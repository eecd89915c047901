// Stand-in for Android's platform SIP API (android.net.sip.SipProfile), gone from API 35: an
// account "sip:user@domain"; the builder rejects a user name or domain (host[:port]) that is not
// well formed.
package android.net.sip;

import java.text.ParseException;
import java.util.regex.Pattern;

public class SipProfile {
    private static final Pattern USER = Pattern.compile("[^\\s@:;]+");
    private static final Pattern DOMAIN = Pattern.compile(
            "([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*(:\\d{1,5})?");

    private final String userName;
    private final String domain;
    private final String password;

    private SipProfile(String userName, String domain, String password) {
        this.userName = userName;
        this.domain = domain;
        this.password = password;
    }

    /** Parses "sip:user@domain" or "user@domain". */
    static SipProfile parse(String uri) throws ParseException {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = rest.lastIndexOf('@');
        if (at < 0)
            throw new ParseException("no user@domain in " + uri, 0);
        return new Builder(rest.substring(0, at), rest.substring(at + 1)).build();
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getUserName() {
        return userName;
    }

    /** The host, without any port. */
    public String getSipDomain() {
        int colon = domain.indexOf(':');
        return colon < 0 ? domain : domain.substring(0, colon);
    }

    public String getDisplayName() {
        return null;
    }

    String getPassword() {
        return password;
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private String password = "";

        public Builder(String userName, String serverDomain) throws ParseException {
            // A null user name or domain gives a ParseException in this stub, unlike Android,
            // which throws NullPointerException.
            if (userName == null || !USER.matcher(userName).matches())
                throw new ParseException("bad user name: " + userName, 0);
            if (serverDomain == null || !DOMAIN.matcher(serverDomain).matches())
                throw new ParseException("bad domain: " + serverDomain, 0);
            this.userName = userName;
            this.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(userName, domain, password);
        }
    }
}
