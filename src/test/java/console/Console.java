/*
 * Runs an interactive session against the app inside Robolectric. main hands the class to JUnit so
 * the Robolectric runner sets up Android, and session starts a Host, launches the app and reads
 * standard input. Each line's first word picks a host event or else names a page command for the
 * push plugin. Errors are printed and the loop goes on; after each non-blank line, pushes queued
 * for FCM are delivered. End of input or a quit line stops the host.
 */
package console;

import android.app.Notification;

import app.tauri.plugin.Invoke;

import host.Host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app in its host, Robolectric, driven from standard input as the page, Android,
 * FCM and the mail provider do. `mvn -q test-compile exec:java`
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        // The exit code is 0 only when the session test passes.
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Host host = Host.start();
        host.launch(null);
        System.out.println("mail server " + host.server.url());
        System.out.println("page commands: enable {json}, disable {json}, status, health, test {json}, verification {json},"
                + " clear, takeOpen, openSettings {json}");
        System.out.println("host events: account ADDRESS NAME | mail TO FROM SUBJECT | TEXT | token | notifications"
                + " | tap N | press N B [TEXT] | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Splits into the command word and the rest; for example "mail a@x b@y Hi | yo" gives
            // "mail" and "a@x b@y Hi | yo".
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    // A blank line trims to one empty word; continue skips the push delivery at
                    // the end of the loop.
                    case "":
                        continue;
                    case "account":
                        String[] who = rest.split("\\s+", 2);
                        // With no name given, the address is also used as the name.
                        System.out.println("auth " + host.server.createAccount(who[0], who.length > 1 ? who[1] : who[0]));
                        break;
                    case "mail":
                        String[] mail = rest.split("\\s+", 3);
                        // Splits subject from text at the first bar: "Hi there | yo" gives "Hi
                        // there" and "yo". With no bar the text is empty, and a line with fewer
                        // than three words throws and prints an error.
                        String[] body = mail[2].split("\\|", 2);
                        System.out.println("delivered " + host.server.deliver(mail[0], "", mail[1],
                                body[0].trim(), body.length > 1 ? body[1].trim() : ""));
                        break;
                    case "token":
                        System.out.println("token " + host.newToken());
                        break;
                    case "notifications":
                        List<Notification> shown = host.notifications();
                        for (int i = 0; i < shown.size(); i++) {
                            Notification n = shown.get(i);
                            StringBuilder buttons = new StringBuilder();
                            // actions is null for a notification without buttons.
                            for (int b = 0; n.actions != null && b < n.actions.length; b++) {
                                buttons.append(" [").append(b).append("] ").append(n.actions[b].title);
                            }
                            // The index printed here is the N that tap and press take.
                            System.out.println(i + ": " + Host.title(n) + " | " + Host.text(n) + " |" + buttons);
                        }
                        break;
                    case "tap":
                        host.tap(host.notifications().get(Integer.parseInt(rest.trim())));
                        break;
                    case "press":
                        String[] press = rest.split("\\s+", 3);
                        Notification n = host.notifications().get(Integer.parseInt(press[0]));
                        // The reply text is the third part and may hold spaces; without it null is
                        // passed, so no typed result is added to the intent.
                        host.press(n.actions[Integer.parseInt(press[1])], press.length > 2 ? press[2] : null);
                        break;
                    default:
                        // A command with no args gets "{}".
                        System.out.println(host.run(words[0], rest.isEmpty() ? "{}" : rest));
                }
            } catch (Invoke.Rejected rejected) {
                System.out.println("rejected: " + rejected.getMessage());
            } catch (Exception error) {
                System.out.println("error: " + error);
            }
            // Runs after failed lines too, so pushes from a command that threw are still handed
            // over.
            int pushes = host.deliver();
            if (pushes > 0) System.out.println(pushes + " push(es) delivered");
        }
        host.stop();
    }
}
