// Stand-in for the SMTP server the plug-in mails through: GreenMail (a served package) on 127.0.0.1:3025,
// and the console line `mail`, which prints the mails received since the last one.
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.List;

final class Mail {
    static final int PORT = 3025;
    private static GreenMail smtp;
    private static int shown;

    private Mail() {}

    static void start(StandIn server) {
        try {
            smtp = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            smtp.start();
            server.log("SMTP stand-in (GreenMail) listening on 127.0.0.1:" + PORT);
        } catch (RuntimeException e) {
            server.log("SMTP stand-in could not start: " + e);
        }
    }

    /** The console's mail line; false for any other line. */
    static boolean step(String[] a) throws Exception {
        if (!a[0].equals("mail")) return false;
        MimeMessage[] received = smtp == null ? new MimeMessage[0] : smtp.getReceivedMessages();
        if (shown == received.length) System.out.println("[mail] no new mail");
        for (; shown < received.length; shown++) {
            MimeMessage m = received[shown];
            List<String> to = new ArrayList<>();
            for (Address r : m.getAllRecipients()) to.add(r.toString());
            String body = String.valueOf(m.getContent()).trim().replace("\r", "").replace("\n", " / ");
            System.out.println("[mail -> " + String.join(", ", to) + "] " + m.getSubject() + " | " + body);
        }
        return true;
    }
}
