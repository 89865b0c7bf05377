/*
 * Loads the class named by args[0], maps its public Command methods by command name, then reads
 * standard input line by line until it ends. The first word of a line picks a method and the rest
 * become its arguments, as int or double where the parameter is one and as strings otherwise;
 * results, errors and help listings go to standard output.
 */
package org.galvirio.ccs.command;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;

/** The console: serves on standard input the Command methods of the class named by args[0]. */
public class Shell {

    public static void main(String[] args) throws Exception {
        // One instance, built with the public no-argument constructor, serves the whole session,
        // so any state it keeps carries from line to line.
        Object target = Class.forName(args[0]).getConstructor().newInstance();
        // A TreeMap keeps names sorted, so help lists commands alphabetically; a repeated name
        // replaces the earlier entry.
        Map<String, Method> commands = new TreeMap<>();
        for (Method m : target.getClass().getMethods()) {
            Command c = m.getAnnotation(Command.class);
            if (c != null) {
                commands.put(c.name(), m);
            }
        }
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] words = in.nextLine().trim().split("\\s+");
            Method m = commands.get(words[0]);
            try {
                if (words[0].equals("help")) {
                    commands.values().forEach(Shell::help);
                } else if (m == null || m.getParameterCount() != words.length - 1) {
                    System.out.println(m == null ? "unknown command: " + words[0] : words[0] + " takes " + m.getParameterCount() + " arguments");
                } else {
                    Object[] values = new Object[words.length - 1];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = m.getParameterTypes()[i];
                        String word = words[i + 1];
                        // Example: setwave 550 passes 550.0 to a double parameter, while setwave x
                        // throws NumberFormatException, caught below.
                        values[i] = type == int.class ? Integer.valueOf(word) : type == double.class ? (Object) Double.valueOf(word) : word;
                    }
                    Object result = m.invoke(target, values);
                    if (m.getReturnType() != void.class) {
                        System.out.println(result);
                    }
                }
            } catch (NumberFormatException e) {
                System.out.println("not a number: " + e.getMessage());
            } catch (ReflectiveOperationException e) {
                // For a method that threw, getCause is its exception, printed with its class and
                // message.
                System.out.println("error: " + e.getCause());
            }
        }
    }

    /**
     * Prints lines such as setwave wave: Set wavelength, naming a parameter without an Argument by
     * its type, as in testthreads double: test, then one indented line per annotated parameter.
     */
    static void help(Method m) {
        Command c = m.getAnnotation(Command.class);
        String names = c.name(), descriptions = "";
        for (Parameter p : m.getParameters()) {
            Argument a = p.getAnnotation(Argument.class);
            names += " " + (a == null ? p.getType().getSimpleName() : a.name());
            descriptions += a == null ? "" : "\n    " + a.name() + ": " + a.description();
        }
        System.out.println(names + ": " + c.description() + descriptions);
    }
}
