package eu.veltero.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the OBD interface, a device: it answers the AT commands that DiagnosticInterface
 * sends, each reply being the command echoed, the answer and the "\r>" prompt, "OK" for a mode
 * command and "?" for a command it does not know. Its versions, stored error codes and pin
 * voltages are given by whoever starts it; the mode and multiplexer mode sent after ATZ are kept
 * when ATY comes. It is reached over TCP on this machine (Wi-Fi) or over serial links (Bluetooth
 * and USB).
 */
public class ObdInterfaceStandIn implements Closeable {
    public final String interfaceVersion;
    public final String firmwareVersion;
    /** The ATET answer: two-digit error codes, "00" for none; null answers "?". */
    public volatile String errorCodes = "00";
    /** Volts by pin; pin 16 is the power pin that ATRV reads. */
    public final Map<Integer, Double> pinVoltages = new ConcurrentHashMap<>();
    public volatile String savedMode;
    public volatile String savedMultiplexerMode;
    /** How many commands it has answered. */
    public final AtomicInteger answered = new AtomicInteger();

    private final List<String> pendingModes = new ArrayList<>();
    private final List<Closeable> links = new ArrayList<>();
    private ServerSocket server;

    public ObdInterfaceStandIn(String interfaceVersion, String firmwareVersion) {
        this.interfaceVersion = interfaceVersion;
        this.firmwareVersion = firmwareVersion;
    }

    /** Listens on a free TCP port of this machine's loopback address and returns the port. */
    public synchronized int listenTcp() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        start(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    synchronized (this) {
                        links.add(socket);
                    }
                    start(() -> serve(socket.getInputStream(), socket.getOutputStream()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** A new serial line to this interface, for a Bluetooth socket or an FTDI port. */
    public synchronized SerialLink serialLink() {
        SerialLink link = new SerialLink();
        links.add(link::close);
        start(() -> serve(link.toDevice.in, link.toApp.out));
        return link;
    }

    /** The interface goes away: its port and every open line close. */
    @Override
    public synchronized void close() throws IOException {
        if (server != null) server.close();
        for (Closeable link : links) link.close();
        links.clear();
    }

    private void serve(InputStream in, OutputStream out) {
        StringBuilder command = new StringBuilder();
        try {
            int b;
            while ((b = in.read()) >= 0) {
                if (b != '\r') {
                    command.append((char) b);
                    continue;
                }
                String text = command.toString().trim();
                command.setLength(0);
                out.write((text + "\r" + answer(text) + "\r>").getBytes(StandardCharsets.US_ASCII));
                answered.incrementAndGet();
                out.flush();
            }
        } catch (IOException e) {
            // the line is gone
        }
    }

    synchronized String answer(String command) {
        switch (command) {
            case "ATZ":
                pendingModes.clear();
                return "MPM-COM " + firmwareVersion;
            case "AT@4":
                return interfaceVersion;
            case "AT@2":
                return "MPM-COM " + firmwareVersion;
            case "ATY":
                if (!pendingModes.isEmpty()) {
                    savedMode = pendingModes.get(0);
                    savedMultiplexerMode = pendingModes.size() > 1 ? pendingModes.get(1) : null;
                }
                pendingModes.clear();
                return "OK";
            case "ATET":
                return errorCodes == null ? "?" : errorCodes;
            case "ATRV":
                return voltage(16);
        }
        if (command.startsWith("ATMRP")) {
            try {
                return voltage(Integer.parseInt(command.substring(5)));
            } catch (NumberFormatException e) {
                return "?";
            }
        }
        if (command.startsWith("ATEM") || command.startsWith("ATSCS")) {
            pendingModes.add(command);
            return "OK";
        }
        return "?";
    }

    private String voltage(int pin) {
        Double volts = pinVoltages.get(pin);
        return volts == null ? "?" : String.format(Locale.ROOT, "%.2fV", volts);
    }

    private interface Body {
        void run() throws IOException;
    }

    private static void start(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
                // the line is gone
            }
        }, "obd-interface");
        thread.setDaemon(true);
        thread.start();
    }
}
