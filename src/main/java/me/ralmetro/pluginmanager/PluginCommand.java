/*
 * Implements the admin command and its tab completion for managing other plugins at runtime.
 * onCommand checks the permission, then maps English, Turkish, Spanish or Russian subcommand
 * aliases to one handler each. Each handler joins the remaining arguments into a name, refuses
 * this plugin itself and Paper plugins, delegates the actual work to PluginUtil, and reports
 * through LanguageManager messages. Handlers that take a name share one pattern: a usage message
 * when no name is given, lookup, guard checks in a fixed order, then one PluginUtil call.
 * onTabComplete offers English subcommand names, then plugin names or jar file names depending on
 * the first argument.
 */
package me.ralmetro.pluginmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;

public final class PluginCommand implements CommandExecutor, TabCompleter {

    /**
     * Returns true on every path, so Bukkit never prints the command's usage text; errors are
     * reported only through localized messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before argument parsing, so a sender without the permission learns nothing about
        // subcommands.
        if (!sender.hasPermission("pluginmanager.admin")) {
            sender.sendMessage(LanguageManager.getMessage(sender, "no_permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Locale.ENGLISH keeps matching independent of the server locale; under a Turkish default
        // locale, "LIST" would lowercase to a dotless ı and miss "list".
        String subCommand = args[0].toLowerCase(Locale.ENGLISH);
        switch (subCommand) {
            case "help":
            case "yardim":
            case "ayuda":
            case "помощь":
                sendHelpMessage(sender);
                break;
            case "list":
            case "liste":
            case "lista":
            case "список":
                handleList(sender);
                break;
            case "enable":
            case "aktifet":
            case "activar":
            case "включить":
                handleEnable(sender, args);
                break;
            case "disable":
            case "kapat":
            case "desactivar":
            case "выключить":
                handleDisable(sender, args);
                break;
            case "unload":
            case "kaldir":
            case "descargar":
            case "выгрузить":
                handleUnload(sender, args);
                break;
            case "load":
            case "yukle":
            case "cargar":
            case "загрузить":
                handleLoad(sender, args);
                break;
            case "reload":
            case "yenile":
            case "reiniciar":
            case "перезагрузить":
                handleReload(sender, args);
                break;
            default:
                // An unknown subcommand gets the error prefix plus a fixed message, without the
                // help text.
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "unknown_command"));
                break;
        }
        return true;
    }

    /**
     * Sends the help lines one message each, in this fixed order, all in the sender's language.
     */
    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(LanguageManager.getMessage(sender, "help_header"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_list"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_load"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_unload"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_reload"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_enable"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_disable"));
        sender.sendMessage(LanguageManager.getMessage(sender, "help_footer"));
    }

    /**
     * Sends a title carrying the plugin count, then every plugin on a single line: green (§a) for
     * enabled, red (§c) for disabled.
     */
    private void handleList(CommandSender sender) {
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        sender.sendMessage(LanguageManager.getMessage(sender, "prefix") + LanguageManager.getMessage(sender, "list_title", plugins.length));
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < plugins.length; i++) {
            Plugin p = plugins[i];
            if (p.isEnabled()) {
                sb.append("\u00A7a").append(p.getName());
            } else {
                sb.append("\u00A7c").append(p.getName());
            }
            // Adds the gray separator only between names: for three plugins, after the first and
            // second but not the third.
            if (i < plugins.length - 1) {
                sb.append("\u00A77, ");
            }
        }
        sender.sendMessage(sb.toString());
    }

    /**
     * The guards run in order: missing name, unknown plugin, this plugin, Paper plugin, already
     * enabled. Only a plugin passing all of them reaches PluginUtil.enable.
     */
    private void handleEnable(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "usage_enable"));
            return;
        }

        String pluginName = getPluginName(args);
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);

        if (target == null) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "plugin_not_found", pluginName));
            return;
        }

        // Compared against the static instance, so this plugin cannot be managed through its own
        // command.
        if (target.equals(PluginManagerPlus.getInstance())) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "self_manage_blocked"));
            return;
        }

        if (PluginUtil.isPaperPlugin(target)) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            return;
        }

        if (target.isEnabled()) {
            sender.sendMessage(LanguageManager.getMessage(sender, "prefix") + LanguageManager.getMessage(sender, "already_active", target.getName()));
            return;
        }

        PluginUtil.enable(target);
        sender.sendMessage(LanguageManager.getMessage(sender, "success_prefix") + LanguageManager.getMessage(sender, "success_enable", target.getName()));
    }

    private void handleDisable(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "usage_disable"));
            return;
        }

        String pluginName = getPluginName(args);
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);

        if (target == null) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "plugin_not_found", pluginName));
            return;
        }

        // Uses its own message key, unlike the other handlers, which share self_manage_blocked.
        if (target.equals(PluginManagerPlus.getInstance())) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "self_disable_blocked"));
            return;
        }

        if (PluginUtil.isPaperPlugin(target)) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            return;
        }

        // Disabling an already disabled plugin only reports its state; PluginUtil.disable is not
        // called.
        if (!target.isEnabled()) {
            sender.sendMessage(LanguageManager.getMessage(sender, "prefix") + LanguageManager.getMessage(sender, "already_disabled", target.getName()));
            return;
        }

        PluginUtil.disable(target);
        sender.sendMessage(LanguageManager.getMessage(sender, "success_prefix") + LanguageManager.getMessage(sender, "success_disable", target.getName()));
    }

    /**
     * Unlike enable and disable, there is no enabled-state check, so both enabled and disabled
     * plugins go to PluginUtil.unload.
     */
    private void handleUnload(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "usage_unload"));
            return;
        }

        String pluginName = getPluginName(args);
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);

        if (target == null) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "plugin_not_found", pluginName));
            return;
        }

        if (target.equals(PluginManagerPlus.getInstance())) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "self_manage_blocked"));
            return;
        }

        if (PluginUtil.isPaperPlugin(target)) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            return;
        }

        // A null result means success. The string "is_paper_plugin" maps to the localized Paper
        // message, and any other string is shown as is after the error prefix.
        String result = PluginUtil.unload(target);
        if (result != null) {
            if (result.equals("is_paper_plugin")) {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            } else {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + result);
            }
        } else {
            // Echoes the name as the sender typed it, not target.getName(), so casing matches the
            // input.
            sender.sendMessage(LanguageManager.getMessage(sender, "success_prefix") + LanguageManager.getMessage(sender, "success_unload", pluginName));
        }
    }

    /**
     * Takes a file name rather than a loaded plugin, so there is no lookup or self check; a file
     * that does not exist is reported as not found.
     */
    private void handleLoad(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "usage_load"));
            return;
        }

        String jarName = getPluginName(args);
        // The extension test ignores case: "Foo" becomes "Foo.jar", while "Foo.JAR" is left
        // unchanged.
        if (!jarName.toLowerCase(Locale.ENGLISH).endsWith(".jar")) {
            jarName = jarName + ".jar";
        }

        // Resolved against the server's working directory, the same plugins folder that tab
        // completion lists.
        File file = new File("plugins", jarName);
        if (!file.exists()) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "file_not_found", jarName));
            return;
        }

        // Inspects the jar before loading, so a Paper plugin is refused without PluginUtil.load
        // being called.
        if (PluginUtil.isPaperPluginFile(file)) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            return;
        }

        try {
            Plugin target = PluginUtil.load(file);
            // A null plugin from PluginUtil.load gets a fixed English error rather than a
            // localized key.
            if (target != null) {
                sender.sendMessage(LanguageManager.getMessage(sender, "success_prefix") + LanguageManager.getMessage(sender, "success_load", target.getName(), target.getDescription().getVersion()));
            } else {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + "Could not start the loaded plugin.");
            }
        } catch (Exception e) {
            // An exception whose message is "is_paper_plugin" is treated like the earlier Paper
            // check. Any other message is shown raw.
            if (e.getMessage() != null && e.getMessage().equals("is_paper_plugin")) {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            } else {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + e.getMessage());
            }
        }
    }

    /**
     * Follows the unload flow, including the null-means-success convention for PluginUtil.reload's
     * result.
     */
    private void handleReload(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "usage_reload"));
            return;
        }

        String pluginName = getPluginName(args);
        Plugin target = Bukkit.getPluginManager().getPlugin(pluginName);

        if (target == null) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "plugin_not_found", pluginName));
            return;
        }

        if (target.equals(PluginManagerPlus.getInstance())) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "self_manage_blocked"));
            return;
        }

        if (PluginUtil.isPaperPlugin(target)) {
            sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            return;
        }

        String result = PluginUtil.reload(target);
        if (result != null) {
            if (result.equals("is_paper_plugin")) {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + LanguageManager.getMessage(sender, "paper_plugin_blocked"));
            } else {
                sender.sendMessage(LanguageManager.getMessage(sender, "err_prefix") + result);
            }
        } else {
            sender.sendMessage(LanguageManager.getMessage(sender, "success_prefix") + LanguageManager.getMessage(sender, "success_reload", pluginName));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the permission get no suggestions at all, which matches onCommand's
        // refusal.
        if (!sender.hasPermission("pluginmanager.admin")) {
            return Collections.emptyList();
        }

        // The first argument suggests only the English subcommand names, filtered by the typed
        // prefix: "re" gives only reload.
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            subCommands.add("help");
            subCommands.add("list");
            subCommands.add("enable");
            subCommands.add("disable");
            subCommands.add("unload");
            subCommands.add("load");
            subCommands.add("reload");

            List<String> result = new ArrayList<>();
            String search = args[0].toLowerCase(Locale.ENGLISH);
            for (String sub : subCommands) {
                if (sub.startsWith(search)) {
                    result.add(sub);
                }
            }
            return result;
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ENGLISH);
            List<String> result = new ArrayList<>();
            String search = args[1].toLowerCase(Locale.ENGLISH);

            // Recognizes every localized alias that takes a plugin name, so "kapat Ess" still
            // completes plugin names.
            if (sub.equals("enable") || sub.equals("disable") || sub.equals("unload") || sub.equals("reload") || 
                sub.equals("aktifet") || sub.equals("kapat") || sub.equals("kaldir") || sub.equals("yenile") || 
                sub.equals("activar") || sub.equals("desactivar") || sub.equals("descargar") || sub.equals("reiniciar") ||
                sub.equals("включить") || sub.equals("выключить") || sub.equals("выгрузить") || sub.equals("перезагрузить")) {
                for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                    // This plugin is left out because every handler that takes a plugin name
                    // refuses it.
                    if (!p.equals(PluginManagerPlus.getInstance())) {
                        if (p.getName().toLowerCase(Locale.ENGLISH).startsWith(search)) {
                            result.add(p.getName());
                        }
                    }
                }
            } else if (sub.equals("load") || sub.equals("yukle") || sub.equals("cargar") || sub.equals("загрузить")) {
                // The load aliases complete jar file names, with extension, from the plugins
                // folder. handleLoad accepts these as they are, since it adds .jar only when it is
                // missing.
                File pluginsDir = new File("plugins");
                if (pluginsDir.exists() && pluginsDir.isDirectory()) {
                    File[] files = pluginsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ENGLISH).endsWith(".jar"));
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().toLowerCase(Locale.ENGLISH).startsWith(search)) {
                                result.add(f.getName());
                            }
                        }
                    }
                }
            }
            return result;
        }
        // Three or more arguments, and help or list as the first argument, get no suggestions.
        return Collections.emptyList();
    }

    /**
     * Joins every argument after the subcommand with single spaces, so "enable My Plugin" gives
     * "My Plugin"; the name is empty when only the subcommand is present.
     */
    private String getPluginName(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            sb.append(args[i]);
            if (i < args.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
