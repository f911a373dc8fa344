package com.calrevex.app.network;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Keeps the session cookie in a file between runs: its name, value, domain and path, a line each.
 */
public class CookieHelper {
    private final File file;

    public CookieHelper(String directory, String fileName) {
        new File(directory).mkdirs();
        this.file = new File(directory, fileName);
    }

    public void writeCookieTofile(Cookie cookie) throws IOException {
        Writer writer = new FileWriter(file);
        try {
            writer.write(cookie.getName() + "\n" + cookie.getValue() + "\n"
                    + cookie.getDomain() + "\n" + cookie.getPath() + "\n");
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the stored cookie to the store; a missing file throws and adds nothing.
     */
    public void retrieveCookie(CookieStore cookieStore) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String name = reader.readLine();
            String value = reader.readLine();
            if (name == null || value == null) {
                return;
            }
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setDomain(reader.readLine());
            cookie.setPath(reader.readLine());
            cookieStore.addCookie(cookie);
        } finally {
            reader.close();
        }
    }
}
