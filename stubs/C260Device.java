// Stand-in for the C260 device: speaks its serial protocol on standard input and output, for socat.
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class C260Device {
    /** The settings under the names of their queries, and what each setting command takes. */
    static Map<String, String> state = new HashMap<>();
    static Map<String, String> rules = Map.of("HANDSHAKE", "[01]", "FILTER", "[1-6]", "GRAT", "[12]", "SHUTTER", "[OC]",
            "GOWAVE", "-?\\d+(\\.\\d*)?", "BANDPASS", "\\d+(\\.\\d*)?");
    static int error;

    public static void main(String[] args) {
        state.putAll(Map.of("INFO", "C260 stand-in 1.0", "UNITS", "NM", "HANDSHAKE", "0", "WAVE", "0", "BANDPASS", "1",
                "FILTER", "1", "GRAT", "1", "SHUTTER", "C"));
        state.putAll(Map.of("GRAT1LABEL", "VIS", "GRAT1LINES", "1200", "GRAT1FACTOR", "1", "GRAT1OFFSET", "0",
                "GRAT2LABEL", "NIR", "GRAT2LINES", "600", "GRAT2FACTOR", "1.0005", "GRAT2OFFSET", "-0.2"));
        for (int n = 1; n <= 6; n++) {
            state.put("FILTER" + n + "LABEL", "F" + n);
        }
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] words = in.nextLine().trim().split(" ", 2);
            String cmd = words[0], reply = "";
            try {
                if (cmd.endsWith("?")) {
                    reply = query(cmd.substring(0, cmd.length() - 1)) + "\r\n";
                } else {
                    set(cmd, words.length > 1 ? words[1] : "");
                }
            } catch (IllegalArgumentException refused) {
                reply = cmd.endsWith("?") ? "0\r\n" : "";
            }
            System.out.print(reply + (state.get("HANDSHAKE").equals("1") ? query("STB") + "\r\n" : ""));
            System.out.flush();
        }
    }

    static String query(String name) {
        String grating = "GRAT" + state.get("GRAT");
        double lines = number(grating + "LINES");
        switch (name) {
            case "STB": return error == 0 ? "0" : "1";
            case "ERROR":
                String code = "" + error;
                error = 0;
                return code;
            case "GRAT": return state.get("GRAT") + "," + state.get(grating + "LINES") + "," + state.get(grating + "LABEL");
            case "STEP": return "" + Math.round((number(grating + "FACTOR") * number("WAVE") + number(grating + "OFFSET")) * lines / 10);
        }
        if (name.matches("SLIT[1-3]MICRONS")) {
            // bandpass / dispersion, which is 3840 / lines nm per mm
            return "" + Math.round(number("BANDPASS") * lines / 3.84);
        }
        if (!state.containsKey(name)) {
            throw refuse(name.matches("[A-Z]+\\d[A-Z]+") ? 2 : 1);
        }
        return state.get(name);
    }

    static void set(String name, String arg) {
        if (name.matches("FILTER[1-6]LABEL|GRAT[12]LABEL")) {
            if (arg.isEmpty() || arg.length() > 8) {
                throw refuse(arg.isEmpty() ? 2 : 9);
            }
        } else if (!rules.containsKey(name)) {
            throw refuse(name.matches("[A-Z]+\\d[A-Z]+") ? 2 : 1);
        } else if (!arg.matches(rules.get(name))) {
            throw refuse(2);
        } else if (name.equals("GOWAVE") && (arg.startsWith("-") || Double.parseDouble(arg) > 2500)) {
            throw refuse(3);
        }
        // Here WAVE takes the GOWAVE value at once and the next query already reports it, unlike a
        // real monochromator, whose grating needs time to move there.
        state.put(name.equals("GOWAVE") ? "WAVE" : name, arg);
    }

    /** A command with an error changes nothing and leaves its code pending. */
    static IllegalArgumentException refuse(int code) {
        error = code;
        return new IllegalArgumentException();
    }

    static double number(String name) {
        return Double.parseDouble(state.get(name));
    }
}
