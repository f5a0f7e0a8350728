/*
 * Loads, unloads, reloads, enables and disables Bukkit plugins at runtime; unload and reload
 * report failure as a returned message and success as null. reload finds the plugin's JAR, then
 * calls unload and load in turn. unload removes the plugin from the manager's internal
 * collections, the command map, the scheduler, event handlers and its class loader, reaching
 * private fields through getField and getPluginManagerTarget. clearPaperPlugin runs at the start
 * of unload and removes leftover entries from Paper's internal registries. load, unload and reload
 * refuse plugins whose JAR contains paper-plugin.yml and signal this with the marker text
 * is_paper_plugin.
 */
package me.ralmetro.pluginmanager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginUtil {

    /**
     * Only static helpers are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private PluginUtil() {
    }

    /**
     * Yeni bir JAR dosyasını yükler ve etkinleştirir.
     */
    public static Plugin load(File file) throws Exception {
        if (!file.exists()) {
            throw new FileNotFoundException("Dosya bulunamadi: " + file.getPath());
        }

        // A JAR carrying paper-plugin.yml is rejected with the same marker text that unload and
        // reload return, so callers can test for one string.
        if (isPaperPluginFile(file)) {
            throw new IllegalStateException("is_paper_plugin");
        }

        PluginManager pm = Bukkit.getPluginManager();

        Plugin target = pm.loadPlugin(file);

        // A null result from loadPlugin is passed back as the return value, without calling onLoad
        // or enablePlugin.
        if (target != null) {
            // onLoad is called by hand before enablePlugin, so the plugin gets its load hook
            // before its enable hook.
            target.onLoad();
            pm.enablePlugin(target);
        }

        return target;
    }

    /**
     * Yüklü bir eklentiyi kapatır ve kaynaklarını temizler.
     */
    public static String unload(Plugin plugin) {
        if (plugin == null) {
            return "Eklenti bulunamadi.";
        }

        if (isPaperPlugin(plugin)) {
            return "is_paper_plugin";
        }

        // Paper registries are cleared before disabling; each stage there catches its own errors,
        // so this call never stops the unload.
        clearPaperPlugin(plugin);

        // The name is captured now because list removal and command matching later key on it.
        String name = plugin.getName();
        PluginManager pm = Bukkit.getPluginManager();

        // 1. Güvenli şekilde devre dışı bırak
        if (plugin.isEnabled()) {
            try {
                // A failure while disabling returns before any list is touched, so the plugin
                // stays registered.
                pm.disablePlugin(plugin);
            } catch (Exception e) {
                return "Eklenti devre disi birakilirken hata olustu: " + e.getMessage();
            }
        }

        // 2. Eklenti yöneticisinin listelerinden (plugins ve lookupNames) plugin çıkartma
        Object targetManager = getPluginManagerTarget();
        Field pluginsField;
        Field lookupNamesField;
        
        try {
            pluginsField = getField(targetManager.getClass(), "plugins");
            lookupNamesField = getField(targetManager.getClass(), "lookupNames");
        } catch (NoSuchFieldException e) {
            return "Eklenti listesi alanlari yansima ile bulunamadi: " + e.getMessage();
        }

        try {
            List<Plugin> plugins = (List<Plugin>) pluginsField.get(targetManager);
            if (plugins != null) {
                try {
                    // If the list rejects changes, a copy without the plugin is written back into
                    // the field instead.
                    plugins.remove(plugin);
                } catch (UnsupportedOperationException e) {
                    // Liste degistirilemiyorsa yeni bir liste ile degistiririz
                    List<Plugin> mutablePlugins = new ArrayList<>(plugins);
                    mutablePlugins.remove(plugin);
                    pluginsField.set(targetManager, mutablePlugins);
                }
            }

            Map<String, Plugin> lookupNames = (Map<String, Plugin>) lookupNamesField.get(targetManager);
            if (lookupNames != null) {
                try {
                    // Both the exact name and its lowercase form are removed; for plugin MyPlugin,
                    // the keys MyPlugin and myplugin are cleared.
                    lookupNames.remove(name);
                    lookupNames.remove(name.toLowerCase(Locale.ENGLISH));
                } catch (UnsupportedOperationException e) {
                    Map<String, Plugin> mutableNames = new HashMap<>(lookupNames);
                    mutableNames.remove(name);
                    mutableNames.remove(name.toLowerCase(Locale.ENGLISH));
                    lookupNamesField.set(targetManager, mutableNames);
                }
            }
        } catch (Exception e) {
            return "Eklenti listesinden silinirken hata olustu: " + e.getMessage();
        }

        // 3. Komutları SimpleCommandMap üzerinden temizleme
        SimpleCommandMap commandMap = null;
        // The command map is located by three attempts in turn: a public getCommandMap method on
        // the server, a commandMap field on the plugin manager, then a commandMap field on the
        // server. If all three fail, the map stays null and command cleanup is skipped.
        try {
            try {
                commandMap = (SimpleCommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            } catch (Exception e) {
                Field commandMapField = getField(pm.getClass(), "commandMap");
                commandMap = (SimpleCommandMap) commandMapField.get(pm);
            }
        } catch (Exception e) {
            try {
                Field commandMapField = getField(Bukkit.getServer().getClass(), "commandMap");
                commandMap = (SimpleCommandMap) commandMapField.get(Bukkit.getServer());
            } catch (Exception ignored) {}
        }

        if (commandMap != null) {
            try {
                Field knownCommandsField = getField(commandMap.getClass(), "knownCommands");
                Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

                // Keys are gathered first and removed after the loop, because removing entries
                // while iterating entrySet would throw ConcurrentModificationException.
                List<String> toRemove = new ArrayList<>();
                String pluginPrefix = name.toLowerCase(Locale.ENGLISH) + ":";

                for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                    Command cmd = entry.getValue();
                    // Commands that report an owner are matched by plugin name, ignoring case.
                    // Other commands are matched by a namespaced key, so for MyPlugin a key such
                    // as myplugin:help is removed.
                    if (cmd instanceof PluginIdentifiableCommand) {
                        Plugin owningPlugin = ((PluginIdentifiableCommand) cmd).getPlugin();
                        if (owningPlugin != null && owningPlugin.getName().equalsIgnoreCase(name)) {
                            toRemove.add(entry.getKey());
                        }
                    } else if (entry.getKey().toLowerCase(Locale.ENGLISH).startsWith(pluginPrefix)) {
                        // Önek eşleşmesi varsa
                        toRemove.add(entry.getKey());
                    }
                }

                for (String cmdName : toRemove) {
                    knownCommands.remove(cmdName);
                }
            } catch (Exception ignored) {}
        }

        // 4. Eklentiye ait zamanlanmış görevleri ve event listener'ları iptal et
        try {
            // Tasks and listeners are dropped after the plugin is off the lists; a failure in
            // either step is ignored so the remaining steps still run.
            Bukkit.getScheduler().cancelTasks(plugin);
        } catch (Exception ignored) {}

        try {
            HandlerList.unregisterAll(plugin);
        } catch (Exception ignored) {}

        // 5. ClassLoader veya IO kilitlerini serbest bırakma
        ClassLoader cl = plugin.getClass().getClassLoader();
        if (cl != null) {
            if (cl instanceof Closeable) {
                try {
                    ((Closeable) cl).close();
                } catch (Exception ignored) {}
            } else if (cl instanceof URLClassLoader) {
                try {
                    ((URLClassLoader) cl).close();
                } catch (Exception ignored) {}
            } else {
                // Diğer ClassLoader'larda 'close()' metodunu yansıma ile çağır
                try {
                    Method closeMethod = cl.getClass().getDeclaredMethod("close");
                    closeMethod.setAccessible(true);
                    closeMethod.invoke(cl);
                } catch (Exception ignored) {}
            }
        }

        // A garbage collection is only requested here, and the JVM may ignore the request.
        System.gc();

        return null; // Hata yok
    }

    /**
     * Yüklü bir eklentiyi kapatır ve dosyasından tekrar yükler.
     */
    public static String reload(Plugin plugin) {
        if (plugin == null) {
            return "Eklenti bulunamadi.";
        }

        if (isPaperPlugin(plugin)) {
            return "is_paper_plugin";
        }

        String name = plugin.getName();
        File pluginFile = null;

        // getFile() metoduna güvenli erişim
        try {
            // getFile is protected on JavaPlugin, so it is called reflectively. If that fails,
            // plugins/<name>.jar relative to the working directory is tried.
            Method getFileMethod = JavaPlugin.class.getDeclaredMethod("getFile");
            getFileMethod.setAccessible(true);
            pluginFile = (File) getFileMethod.invoke(plugin);
        } catch (Exception e) {
            // Fallback: Standart plugins klasöründen ada göre bul
            File defaultFile = new File("plugins", name + ".jar");
            if (defaultFile.exists()) {
                pluginFile = defaultFile;
            }
        }

        // JAR dosyasını temin edemediysek, plugins klasöründeki JAR'ları tarayalım
        if (pluginFile == null || !pluginFile.exists()) {
            File pluginsDir = new File("plugins");
            File[] files = pluginsDir.listFiles((dir, fileName) -> fileName.toLowerCase(Locale.ENGLISH).endsWith(".jar"));
            if (files != null) {
                for (File f : files) {
                    // Tam ad eşleşmesi (büyük/küçük harf duyarsız)
                    if (f.getName().equalsIgnoreCase(name + ".jar")) {
                        pluginFile = f;
                        break;
                    }
                }
            }
        }

        // The file is verified before unloading, so a plugin is never torn down when it cannot be
        // loaded back.
        if (pluginFile == null || !pluginFile.exists()) {
            return "Eklenti JAR dosyasi bulunamadi. Yeniden yukleme yapilamaz.";
        }

        // 1. Pluginini İptal Et/Unload yap
        String unloadResult = unload(plugin);
        // Any unload error is returned with a prefix, and load is not attempted.
        if (unloadResult != null) {
            return "Kapatilirken hata: " + unloadResult;
        }

        // 2. Dosyadan geri yükle
        try {
            // The newly loaded Plugin object is not kept; success is signalled only by the null
            // return.
            load(pluginFile);
        } catch (Exception e) {
            return "Yuklenirken hata: " + e.getMessage();
        }

        return null; // Başarılı
    }

    public static void enable(Plugin plugin) {
        // Null and already-enabled plugins are skipped, so repeated calls do nothing.
        if (plugin != null && !plugin.isEnabled()) {
            Bukkit.getPluginManager().enablePlugin(plugin);
        }
    }

    public static void disable(Plugin plugin) {
        // Null and already-disabled plugins are skipped, so repeated calls do nothing.
        if (plugin != null && plugin.isEnabled()) {
            Bukkit.getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Returns the object whose plugins and lookupNames fields unload edits. For
     * PaperPluginManagerImpl this is the value of its instanceManager field; for any other
     * manager, or if reading that field fails, it is the plugin manager itself.
     */
    private static Object getPluginManagerTarget() {
        PluginManager pm = Bukkit.getPluginManager();
        if (pm.getClass().getName().equals("io.papermc.paper.plugin.manager.PaperPluginManagerImpl")) {
            try {
                Field instanceManagerField = pm.getClass().getDeclaredField("instanceManager");
                instanceManagerField.setAccessible(true);
                return instanceManagerField.get(pm);
            } catch (Exception e) {
                // Hata verirse standart pm'ye dön
                return pm;
            }
        }
        return pm;
    }

    /**
     * Searches the class and then each superclass for a declared field and makes it accessible, so
     * inherited fields are found; a field declared on the runtime class's parent is found on the
     * second pass. Throws only when no class up the chain declares the name.
     */
    private static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * Resolves the plugin's file the way reload does, but without the folder scan. It reports
     * false when no file is found, so such a plugin is treated as an ordinary one.
     */
    public static boolean isPaperPlugin(Plugin plugin) {
        File pluginFile = null;
        try {
            Method getFileMethod = JavaPlugin.class.getDeclaredMethod("getFile");
            getFileMethod.setAccessible(true);
            pluginFile = (File) getFileMethod.invoke(plugin);
        } catch (Exception e) {
            File defaultFile = new File("plugins", plugin.getName() + ".jar");
            if (defaultFile.exists()) {
                pluginFile = defaultFile;
            }
        }

        if (pluginFile != null && pluginFile.exists()) {
            return isPaperPluginFile(pluginFile);
        }
        return false;
    }

    public static boolean isPaperPluginFile(File file) {
        if (file == null || !file.exists()) return false;
        // The JAR is opened as a ZIP and closed by try-with-resources; any read failure, such as a
        // file that is not a ZIP, reports false.
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("paper-plugin.yml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs two independent stages, each inside its own catch-all, so a failing first stage leaves
     * the second untouched and the method never throws.
     */
    public static void clearPaperPlugin(Plugin plugin) {
        String name = plugin.getName();

        // 1. Clear from Paper Plugin Manager's InstanceManager
        try {
            PluginManager pm = Bukkit.getPluginManager();
            // getDeclaredField looks only at the manager's own class, unlike getField; if the
            // field is absent, the whole first stage is skipped.
            Field paperPMField = pm.getClass().getDeclaredField("paperPluginManager");
            paperPMField.setAccessible(true);
            Object paperPM = paperPMField.get(pm);
            if (paperPM != null) {
                Field imField = paperPM.getClass().getDeclaredField("instanceManager");
                imField.setAccessible(true);
                Object im = imField.get(paperPM);
                if (im != null) {
                    Field imPluginsField = im.getClass().getDeclaredField("plugins");
                    imPluginsField.setAccessible(true);
                    List<Plugin> imPlugins = (List<Plugin>) imPluginsField.get(im);
                    if (imPlugins != null) {
                        try {
                            imPlugins.remove(plugin);
                        } catch (UnsupportedOperationException e) {
                            List<Plugin> mutablePlugins = new ArrayList<>(imPlugins);
                            mutablePlugins.remove(plugin);
                            imPluginsField.set(im, mutablePlugins);
                        }
                    }

                    Field imLookupField = im.getClass().getDeclaredField("lookupNames");
                    imLookupField.setAccessible(true);
                    Map<String, Plugin> imLookup = (Map<String, Plugin>) imLookupField.get(im);
                    if (imLookup != null) {
                        try {
                            // Only the lowercase key is removed from this lookup map, unlike the
                            // two keys removed in unload.
                            imLookup.remove(name.toLowerCase(Locale.ENGLISH));
                        } catch (UnsupportedOperationException e) {
                            Map<String, Plugin> mutableNames = new HashMap<>(imLookup);
                            mutableNames.remove(name.toLowerCase(Locale.ENGLISH));
                            imLookupField.set(im, mutableNames);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 2. Clear from PLUGIN entry point storage in the LaunchEntryPointHandler
        try {
            // The PLUGIN constant and the handler singleton are resolved by class name at runtime,
            // so on servers without these classes ClassNotFoundException quietly ends this stage.
            Class<?> entrypointClass = Class.forName("io.papermc.paper.plugin.entrypoint.Entrypoint");
            Object pluginEntrypoint = Enum.valueOf((Class<Enum>) entrypointClass, "PLUGIN");

            Class<?> launchHandlerClass = Class.forName("io.papermc.paper.plugin.entrypoint.LaunchEntryPointHandler");
            Object launchHandler = launchHandlerClass.getField("INSTANCE").get(null);

            Method getMethod = launchHandlerClass.getMethod("get", entrypointClass);
            Object providerStorage = getMethod.invoke(launchHandler, pluginEntrypoint);

            if (providerStorage != null) {
                Class<?> simpleStorageClass = Class.forName("io.papermc.paper.plugin.storage.SimpleProviderStorage");
                Field providersField = simpleStorageClass.getDeclaredField("providers");
                providersField.setAccessible(true);
                List<Object> providers = (List<Object>) providersField.get(providerStorage);

                if (providers != null) {
                    Object targetProvider = null;
                    // The first provider whose metadata name equals the plugin name, ignoring
                    // case, is chosen; providers whose getMeta or getName call fails are skipped.
                    for (Object provider : providers) {
                        try {
                            Method getMetaMethod = provider.getClass().getMethod("getMeta");
                            getMetaMethod.setAccessible(true);
                            Object meta = getMetaMethod.invoke(provider);
                            if (meta != null) {
                                Method getNameMethod = meta.getClass().getMethod("getName");
                                getNameMethod.setAccessible(true);
                                String providerName = (String) getNameMethod.invoke(meta);
                                if (name.equalsIgnoreCase(providerName)) {
                                    targetProvider = provider;
                                    break;
                                }
                            }
                        } catch (Exception ignored) {}
                    }

                    // Removal falls back to writing a modified copy into the field when the list
                    // rejects changes.
                    if (targetProvider != null) {
                        try {
                            providers.remove(targetProvider);
                        } catch (UnsupportedOperationException e) {
                            List<Object> mutableProviders = new ArrayList<>(providers);
                            mutableProviders.remove(targetProvider);
                            providersField.set(providerStorage, mutableProviders);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }
}
