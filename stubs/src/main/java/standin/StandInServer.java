// Stand-in for the host server (Bukkit/Spigot): loads plug-in jars and plays players from a console, written for XPickup
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private static final String USAGE = "Lines: join NAME [op] | perm NAME NODE true|false | gamemode NAME MODE | world NAME WORLD"
            + " | hold NAME MATERIAL | fill NAME MATERIAL | break NAME MATERIAL | kill NAME [MATERIAL] | cmd NAME|console COMMAND ARGS..."
            + " | tab NAME|console COMMAND ARGS... | money NAME AMOUNT | balance NAME | inv NAME | wait TICKS | stop";

    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final boolean echo;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> asyncTasks = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> modrinthVersions = new LinkedHashMap<>();
    private StandInEconomy economy;
    private HttpServer modrinth;
    private long tick;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every node, including ones whose default is not op and ones set false with a
            // perm line, whereas Bukkit's console is an operator and is refused not-op nodes.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {
    }

    private record Task(long due, Runnable runnable, Plugin plugin) {
    }

    public StandInServer(File folder, boolean echo) {
        this.folder = folder;
        this.echo = echo;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), true);
        List<String> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--vault" -> server.vault();
                case "--modrinth" -> server.modrinth(args[++i]);
                default -> jars.add(args[i]);
            }
        }
        for (String jar : jars) {
            try {
                server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (Exception e) {
                server.print("Could not load " + jar + ": " + e);
            }
        }
        server.print("Stand-in server ready. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    public void print(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public void vault() {
        JavaPlugin vault = new JavaPlugin() {
        };
        vault.init(this, new PluginDescriptionFile("Vault", "1.7.3", "standin.StandInServer"), new File(folder, "plugins/Vault"), new URLClassLoader(new URL[0], null));
        plugins.add(vault);
        economy = new StandInEconomy();
        register(Economy.class, economy, vault, ServicePriority.Normal);
    }

    public void modrinth(String slugVersions) throws Exception {
        String[] parts = slugVersions.split("=", 2);
        modrinthVersions.put(parts[0], parts.length < 2 || parts[1].isEmpty() ? List.of() : List.of(parts[1].split(",")));
        if (modrinth == null) {
            modrinth = Modrinth.start(modrinthVersions);
        }
    }

    /**
     * Plugins load and enable one at a time in the order of the jar arguments, with no onLoad
     * phase first; depend, softdepend and loadbefore are not read, unlike Bukkit, which orders
     * loading by them.
     */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml in it");
            }
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        if (yml.get("permissions") instanceof Map<?, ?> nodes) {
            nodes.forEach((node, permission) -> {
                if (permission instanceof Map<?, ?> values && values.get("default") != null) {
                    permissionDefaults.put(String.valueOf(node), values.get("default"));
                }
            });
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
        print("[" + description.getName() + "] Enabling " + description.getName() + " v" + description.getVersion());
        // An exception from onEnable goes to the caller and leaves the plugin and its listeners in
        // place, whereas Bukkit logs the exception and disables the plugin.
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).onDisable();
        }
        if (modrinth != null) {
            modrinth.stop(0);
        }
    }

    boolean hasPermission(String player, String node, boolean op) {
        if (permissions.containsKey(player + " " + node)) {
            return permissions.get(player + " " + node);
        }
        // Only each node's own default is read, and children listed under a node in plugin.yml
        // grant nothing; of Bukkit's spellings for a default, only true, op and not op are
        // recognized, so one such as !op counts as false for everyone.
        Object value = permissionDefaults.get(node);
        String def = value == null ? (op ? "true" : "false") : value.toString().toLowerCase();
        return def.equals("true") || def.equals("op") && op || def.equals("not op") && !op;
    }

    public void handle(String line) {
        line = line.contains("#") ? line.substring(0, line.indexOf('#')) : line;
        String[] words = line.trim().split(" +");
        if (line.isBlank()) {
            return;
        }
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "perm" -> permissions.put(words[1] + " " + words[2], bool(words[3]));
                case "gamemode" -> player(words[1]).gameMode = GameMode.valueOf(words[2].toUpperCase());
                case "world" -> player(words[1]).world = world(words[2]);
                case "hold" -> player(words[1]).inventory.slots[0] = new ItemStack(Material.valueOf(words[2].toUpperCase()), 1);
                case "fill" -> player(words[1]).inventory.fill(Material.valueOf(words[2].toUpperCase()));
                case "break" -> breakBlock(player(words[1]), Material.valueOf(words[2].toUpperCase()));
                case "kill" -> kill(player(words[1]), words.length > 2 ? Material.valueOf(words[2].toUpperCase()) : null);
                case "cmd" -> command(sender(words[1]), words[2], args(words, false));
                case "tab" -> tab(sender(words[1]), words[2], args(words, line.endsWith(" ")));
                case "money" -> economy().balances.put(player(words[1]).getUniqueId(), Double.parseDouble(words[2]));
                case "balance" -> print(words[1] + " has " + economy().balances.getOrDefault(player(words[1]).getUniqueId(), 0.0));
                case "inv" -> print(words[1] + "'s inventory: " + player(words[1]).inventory);
                case "wait" -> waitTicks(Long.parseLong(words[1]));
                default -> throw new IllegalArgumentException("unknown line");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("Cannot read '" + line.trim() + "' (" + e.getMessage() + "). " + USAGE);
        }
    }

    private static String[] args(String[] words, boolean emptyLast) {
        String[] args = Arrays.copyOfRange(words, 3, words.length + (emptyLast ? 1 : 0));
        if (emptyLast) {
            args[args.length - 1] = "";
        }
        return args;
    }

    private static boolean bool(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("true or false, not " + value);
        }
        return Boolean.parseBoolean(value);
    }

    private StandInEconomy economy() {
        if (economy == null) {
            throw new IllegalArgumentException("no economy: start with --vault");
        }
        return economy;
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, key -> new StandInWorld(this, key));
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private void join(String name, boolean op) {
        if (players.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        StandInPlayer player = new StandInPlayer(this, name, op, world("world"));
        players.put(name, player);
        // The join line prints before the event and ignores any join message a handler sets,
        // whereas Bukkit broadcasts the event's message afterwards and sends nothing when a
        // handler sets it to null.
        print(name + " joined the game" + (op ? " (op)" : ""));
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
    }

    private void breakBlock(StandInPlayer player, Material type) {
        Location at = player.getLocation();
        Block block = at.getBlock();
        block.setType(type);
        print(player.getName() + " breaks " + type + " at " + at);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) {
            // A cancelled break still clears the block here, whereas Bukkit leaves the block in
            // place.
            block.setType(Material.AIR);
            return;
        }
        Collection<ItemStack> drops = block.getDrops(player.getInventory().getItemInMainHand());
        block.setType(Material.AIR);
        // Drops go straight into the world whatever the game mode and without a
        // BlockDropItemEvent, whereas Bukkit drops nothing in creative mode and fires
        // BlockDropItemEvent for the items.
        if (event.isDropItems()) {
            drops.forEach(item -> player.getWorld().dropItemNaturally(at, item));
        }
    }

    private void kill(StandInPlayer player, Material drop) {
        Location at = player.getLocation();
        print(player.getName() + " kills a mob at " + at + (drop == null ? "" : ", which drops " + drop));
        EntityDeathEvent event = new EntityDeathEvent(new LivingEntity() {
            @Override
            public Player getKiller() {
                return player;
            }

            @Override
            public Location getLocation() {
                return player.getLocation();
            }
        }, new ArrayList<>(drop == null ? List.of() : List.of(new ItemStack(drop, 1))));
        callEvent(event);
        for (ItemStack item : event.getDrops()) {
            at.getWorld().dropItemNaturally(at, item);
        }
    }

    private PluginCommand findCommand(CommandSender sender, String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                return command;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return null;
    }

    private void command(CommandSender sender, String label, String[] args) {
        label = label.startsWith("/") ? label.substring(1) : label;
        print(sender.getName() + " issued server command: /" + label + (args.length > 0 ? " " + String.join(" ", args) : ""));
        PluginCommand command = findCommand(sender, label);
        try {
            if (command != null) {
                command.execute(sender, label, args);
            }
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("Unhandled exception executing /" + label + ": " + e);
        }
    }

    private void tab(CommandSender sender, String label, String[] args) {
        label = label.startsWith("/") ? label.substring(1) : label;
        PluginCommand command = findCommand(sender, label);
        try {
            if (command != null) {
                List<String> completions = command.tabComplete(sender, label, args);
                print("[" + sender.getName() + " tab] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
            }
        } catch (RuntimeException e) {
            print("Unhandled exception tab-completing /" + label + ": " + e);
        }
    }

    public void callEvent(Event event) {
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(handler -> handler.info().priority()));
        for (Handler handler : sorted) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                print("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + cause);
            }
        }
    }

    public void waitTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tasks.removeIf(task -> task.due() <= tick && due.add(task));
            }
            for (Task task : due) {
                try {
                    task.runnable().run();
                } catch (RuntimeException e) {
                    print("Task of " + task.plugin().getName() + " failed: " + e);
                }
            }
        }
        // Blocks until every async thread started so far, and any thread those start meanwhile,
        // has finished, so a wait line also settles background work; a real server never waits for
        // them.
        while (!asyncTasks.isEmpty()) {
            try {
                asyncTasks.remove(0).join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        synchronized (tasks) {
            tasks.add(new Task(tick + Math.max(1, delay), task, plugin));
        }
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getName() + " async task");
        asyncTasks.add(thread);
        thread.start();
        return new BukkitTask() {
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Scans only public methods, inherited ones included, and makes none accessible; Bukkit
        // also registers the class's own private and protected handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, info, plugin));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Keeps one provider per service, so a later registration replaces the earlier one
        // whatever its priority; Bukkit keeps them all, and getRegistration returns the one with
        // the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken at this moment, whereas Bukkit returns a read-only view that
        // follows players as they join and leave.
        return new ArrayList<>(players.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean getOnlineMode() {
        return true;
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.20.4)";
    }

    @Override
    public String getName() {
        return "StandIn";
    }
}
