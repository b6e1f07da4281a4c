package ru.zenvotia.callrecorder.clouds.auto_email;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Sends mail with attachments over SMTP with authentication: SSL on port 465, STARTTLS on any other
 * port. The screens have no host field, so the server is smtp.<domain of the login>. The system
 * property "mail.smtp.host.override" (and "mail.smtp.port.override") points it at another server,
 * e.g. a test server on this machine; its certificate is then trusted.
 */
public class Mail extends Authenticator {

    private static final String HOST_OVERRIDE = "mail.smtp.host.override";
    private static final String PORT_OVERRIDE = "mail.smtp.port.override";

    // The instance that sent last; closeInstance() closes its connection
    private static Mail instance;

    private final String user;
    private final String pass;
    private String[] to = new String[0];
    private String from;
    private String subject = "";
    private String port = "465";
    private String body = "";
    private final ArrayList<MimeBodyPart> attachments = new ArrayList<>();

    private Transport transport;

    public Mail(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    public static Mail getInstance() {
        return instance;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * SMTP port, "465" for SSL
     */
    public void setPort(String port) {
        this.port = port;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Adds an attachment for the next send
     */
    public void addAttachment(String filePath, String fileName) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new FileDataSource(new File(filePath))));
        part.setFileName(fileName);
        part.setDisposition(Part.ATTACHMENT);
        attachments.add(part);
    }

    /**
     * Sends one message with the attachments added since the last send, then drops them.
     */
    public boolean send() throws MessagingException {
        instance = this;
        try {
            MimeMessage message = new MimeMessage(getSession());
            message.setFrom(new InternetAddress(from));
            InternetAddress[] addresses = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++) {
                addresses[i] = new InternetAddress(to[i].trim());
            }
            message.setRecipients(MimeMessage.RecipientType.TO, addresses);
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());

            Multipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            multipart.addBodyPart(text);
            for (MimeBodyPart attachment : attachments) {
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);

            if (transport == null || !transport.isConnected()) {
                connect();
            }
            transport.sendMessage(message, message.getAllRecipients());
            Logger.d("AAG_ mail sent with " + attachments.size() + " attachments to " + getHost());
            return true;
        } finally {
            attachments.clear();
        }
    }

    /**
     * Closes the connection of the instance that sent last
     */
    public static void closeInstance() throws MessagingException {
        if (instance != null) {
            instance.close();
        }
    }

    /**
     * Connects and authenticates. A wrong login or password throws AuthenticationFailedException.
     */
    public boolean open() throws MessagingException {
        offMainThread(new Job() {
            @Override
            public void run() throws MessagingException {
                connect();
            }
        });
        return transport.isConnected();
    }

    /**
     * Closes the connection
     */
    public void close() throws MessagingException {
        offMainThread(new Job() {
            @Override
            public void run() throws MessagingException {
                if (transport != null) {
                    transport.close();
                }
            }
        });
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, pass);
    }

    private void connect() throws MessagingException {
        transport = getSession().getTransport("smtp");
        String portOverride = System.getProperty(PORT_OVERRIDE);
        int connectPort = Integer.parseInt(portOverride != null ? portOverride : port.trim());
        transport.connect(getHost(), connectPort, user, pass);
    }

    private String getHost() {
        String override = System.getProperty(HOST_OVERRIDE);
        if (override != null) {
            return override;
        }
        return "smtp." + user.substring(user.indexOf('@') + 1);
    }

    private Session getSession() {
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        if (port.trim().equals("465")) {
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.starttls.enable", "true");
        }
        if (System.getProperty(HOST_OVERRIDE) != null) {
            props.put("mail.smtp.ssl.trust", getHost());
        }
        return Session.getInstance(props, this);
    }

    private interface Job {
        void run() throws MessagingException;
    }

    /**
     * The connection test runs on the UI thread, where Android refuses network access, so the
     * network part runs on a thread of its own and the caller waits for it.
     */
    private void offMainThread(final Job job) throws MessagingException {
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        if (failure[0] instanceof MessagingException) {
            throw (MessagingException) failure[0];
        }
        if (failure[0] != null) {
            throw (RuntimeException) failure[0];
        }
    }
}
