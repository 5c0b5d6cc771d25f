/* Stand-in for the Bukkit API's ConsoleCommandSender: keeps and prints what it is sent. */
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    public final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.out.accept("[console] " + message);
    }
}
