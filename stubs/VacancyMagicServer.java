/*
 * A plain stand-in for the VacancyMagic server, which is not rebuilt here. It speaks the client's
 * line protocol (see Client.java) on loopback and answers each block with XML made from its
 * "name: value" lines. Run: java stubs/VacancyMagicServer.java PORT
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VacancyMagicServer {

    private static final Pattern FIELD = Pattern.compile("(?:(\\w+)\\.)?(\\w+):(.*)");

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("VacancyMagic stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            StringBuilder block = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null && !line.equals("VACANCY_MAGIC_CLOSE")) {
                if (line.equals("VACANCY_MAGIC_TEST_CONNECTION")) {
                    out.println("VACANCY_MAGIC_TEST_CONNECTION_OK");
                } else if (line.equals("VACANCY_MAGIC_FINISH_BLOCK")) {
                    String xml = toXml(block.toString());
                    if (!xml.isEmpty()) {
                        out.println(xml);
                    }
                    out.println("VACANCY_MAGIC_FINISH_BLOCK");
                    block.setLength(0);
                } else {
                    block.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            System.err.println("Connection ended: " + e);
        }
    }

    /**
     * Each "name: value" line becomes <name>value</name>; "parent.child" lines next to each other
     * share one parent element until a child name repeats. An empty string if no line matched.
     */
    static String toXml(String vacancy) {
        StringBuilder xml = new StringBuilder();
        String parent = null;
        Set<String> children = new HashSet<>();
        for (String line : vacancy.split("\n")) {
            Matcher m = FIELD.matcher(line.trim());
            if (!m.matches()) {
                continue;
            }
            String group = m.group(1);
            if (parent != null && !(parent.equals(group) && children.add(m.group(2)))) {
                xml.append("</").append(parent).append('>');
                parent = null;
            }
            if (group != null && parent == null) {
                xml.append('<').append(group).append('>');
                parent = group;
                children.clear();
                children.add(m.group(2));
            }
            String value = m.group(3).trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append('<').append(m.group(2)).append('>').append(value).append("</").append(m.group(2)).append('>');
        }
        if (parent != null) {
            xml.append("</").append(parent).append('>');
        }
        return xml.length() == 0 ? "" : "<vacancy>" + xml + "</vacancy>";
    }
}
