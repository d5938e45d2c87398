package com.selrirex.browserdownloader.Browser;

import android.content.Context;
import android.net.Uri;

import com.selrirex.browserdownloader.Database.RecordAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Ad blocking by host: the ad hosts ship in assets/hosts.txt, one a line, and the whitelisted page
 * domains are kept in RecordAction. A host matches a listed domain or any of its subdomains.
 */
public class AdBlock {
    private static final String FILE = "hosts.txt";
    /**
     * Shared by every instance and loaded once a process. A file that fails to load, or holds no
     * hosts, is read again by the next instance.
     */
    private static final Set<String> hosts = new HashSet<>();
    private static final Set<String> whitelist = Collections.synchronizedSet(new HashSet<>());

    private final Context context;

    public AdBlock(Context context) {
        this.context = context;
        loadHosts(context);
        // Each new instance replaces the shared whitelist with the database rows.
        loadDomains(context);
    }

    private static synchronized void loadHosts(Context context) {
        if (!hosts.isEmpty()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(FILE)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lower-cased to match getDomain; lines starting with "#" are skipped.
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty() && !line.startsWith("#")) hosts.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void loadDomains(Context context) {
        RecordAction action = new RecordAction(context);
        action.open(false);
        synchronized (whitelist) {
            whitelist.clear();
            whitelist.addAll(action.listDomains());
        }
        action.close();
    }

    /**
     * The host of a URL in lower case, without "www."; "" when it has none.
     */
    public static String getDomain(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return "";
        host = host.toLowerCase(Locale.ROOT);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static boolean matches(Set<String> domains, String host) {
        // Checks each suffix in turn: "a.b.example.com", then "b.example.com", "example.com" and
        // "com". An empty host never matches.
        while (!host.isEmpty()) {
            if (domains.contains(host)) return true;
            int dot = host.indexOf('.');
            if (dot < 0) return false;
            host = host.substring(dot + 1);
        }
        return false;
    }

    /**
     * Whitelists a page domain, or an address's, as pages are matched: without "www.", at once
     * for every tab.
     */
    public void addDomain(String domain) {
        domain = getDomain(domain.contains("://") ? domain.trim() : "http://" + domain.trim());
        RecordAction action = new RecordAction(context);
        action.open(true);
        action.addDomain(domain);
        action.close();
        whitelist.add(domain);
    }

    public void removeDomain(String domain) {
        RecordAction action = new RecordAction(context);
        action.open(true);
        action.deleteDomain(domain);
        action.close();
        // The domain is expected in the stored form, as WhitelistActivity lists it.
        whitelist.remove(domain.trim());
    }

    public boolean isAd(String url) {
        return matches(hosts, getDomain(url));
    }

    public boolean isWhite(String url) {
        return matches(whitelist, getDomain(url));
    }
}
