package sample;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in that the tests pack into jars of their own: its command, named like the plug-in in
 * lower case, answers with the name and version from plugin.yml.
 */
public final class SamplePlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand(getName().toLowerCase(Locale.ENGLISH)).setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(getName() + " " + getDescription().getVersion() + " answers");
        return true;
    }
}
