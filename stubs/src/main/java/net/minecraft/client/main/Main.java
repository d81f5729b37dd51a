// Stand-in for the game's launcher, and the example host that plays the game's part: it boots one
// loader's side of the mod, joins a world with a local player, then takes one action a line and
// prints what the game would show.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Unlike the game's launcher, which parses its options and runs the client window and game loop,
 * this main boots one loader's side of the mod into a bare world and then drives it by text: each
 * stdin line is one action, and run returns what that action printed. Messages collect in a shared
 * buffer that take empties, so the first take returns what start printed.
 */
public final class Main {
    private static final long TICK_MILLIS = 50L;
    private final boolean fabric;
    private final Minecraft minecraft = new Minecraft();
    private final List<Mob> mobs = new ArrayList<>();
    private final StringBuilder output = new StringBuilder();
    private final CommandDispatcher<FabricClientCommandSource> fabricCommands = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> forgeCommands = new CommandDispatcher<>();
    private LocalPlayer player;
    private long lastTick;

    private Main(boolean fabric) {
        this.fabric = fabric;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !args[0].matches("fabric|forge")) {
            System.err.println("usage: Main fabric|forge [--gameDir DIR] [--mods tacz]");
            System.exit(2);
        }
        Path gameDir = Path.of("");
        List<String> mods = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            } else if (args[i].equals("--mods")) {
                mods.addAll(List.of(args[i + 1].split(",")));
            }
        }
        Main host = start(args[0].equals("fabric"), gameDir, mods);
        System.out.print(host.take());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.print(host.run(line));
        }
    }

    /** Boots the chosen side of the mod through its loader, joins a world and runs its first tick. */
    public static Main start(boolean fabric, Path gameDir, List<String> mods) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        Main host = new Main(fabric);
        if (fabric) {
            FabricLoader.launch();
        } else {
            // Forge learns the loaded mods here from the --mods option, while the real loader
            // finds them by scanning the game's mods folder; gun relies on this to see "tacz".
            mods.forEach(ModList.get()::add);
            ModLoader.load();
        }
        ClientLevel level = new ClientLevel();
        host.player = new LocalPlayer(level, 0, 64, 0);
        level.addEntity(host.player);
        host.minecraft.setLevel(level, host.player);
        if (fabric) {
            ClientCommandRegistrationCallback.EVENT.invoker().register(host.fabricCommands, new CommandBuildContext());
        } else {
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(host.forgeCommands));
        }
        host.tick();
        host.print("Joined a world (" + (fabric ? "Fabric" : "Forge") + ")");
        return host;
    }

    /** Runs one input line and returns what it printed; a blank line only returns what start printed. */
    public String run(String line) throws InterruptedException {
        Screen screenBefore = minecraft.screen;
        SoundInstance musicBefore = minecraft.getMusicManager().playing();
        float rainBefore = minecraft.level.getRainLevel();
        String[] words = line.trim().split("\\s+");
        try {
            if (!line.isBlank()) {
                act(line.trim(), words);
            }
        } catch (CommandSyntaxException exception) {
            print(exception.getMessage());
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            print("Cannot do: " + line.trim());
        }
        if (minecraft.screen != screenBefore) {
            print(minecraft.screen == null ? "Screen closed" : "Screen: " + minecraft.screen.title.getString());
        }
        if (musicBefore != null && minecraft.getMusicManager().playing() == null) {
            print("Vanilla music stopped: " + musicBefore.getIdentifier());
        }
        if (minecraft.level.getRainLevel() != rainBefore) {
            print(String.format("Rain: %.0f%%", minecraft.level.getRainLevel() * 100.0F));
        }
        return take();
    }

    private void act(String line, String[] words) throws CommandSyntaxException, InterruptedException {
        switch (words[0]) {
            case "key" -> KeyMapping.click(Character.toUpperCase(words[1].charAt(0)));  // GLFW's code of a letter or digit
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    tick();
                }
            }
            case "spawn" -> spawn(words);
            case "target" -> mob(words[1]).setTarget(player);
            case "attack" -> {
                Mob mob = mob(words[1]);
                minecraft.gameMode.attack(player, mob);
                // In the game, the client's attack only sends a packet and the server deals the
                // damage; here the host applies the damage itself after the attack hooks have run.
                mob.hurt(new DamageSource(player, player), Float.parseFloat(words[2]));
                print("Mob " + words[1] + " health: " + mob.getHealth() + "/" + mob.getMaxHealth());
            }
            case "hurt" -> {
                Mob mob = mob(words[1]);
                player.hurt(new DamageSource(mob, mob), Float.parseFloat(words[2]));
                print("Player health: " + player.getHealth() + "/" + player.getMaxHealth());
            }
            case "gun" -> gun(words[1], mob(words[2]));
            case "sound" -> {
                SoundInstance sound = new SoundInstance(Identifier.parse(words[1]), SoundSource.valueOf(words[2].toUpperCase()));
                boolean played = minecraft.getSoundManager().play(sound) == SoundEngine.PlayResult.STARTED;
                print("Sound " + words[1] + (played ? " played" : " cancelled"));
            }
            case "open" -> minecraft.setScreen(words[1].equals("title") ? new TitleScreen() : new PauseScreen());
            case "screen" -> render(words.length > 2 ? Integer.parseInt(words[1]) : -1, words.length > 2 ? Integer.parseInt(words[2]) : -1);
            case "click" -> {
                String text = line.substring("click".length()).trim();
                Button button = widgets(Button.class).stream().filter(widget -> widget.text().startsWith(text)).findFirst().orElse(null);
                if (button == null) {
                    print("No button starting with: " + text);
                } else {
                    button.onPress();
                }
            }
            case "type" -> widgets(EditBox.class).get(Integer.parseInt(words[1]) - 1)
                    .setValue(line.replaceFirst("^type\\s+\\S+\\s?", ""));
            case "escape" -> {
                if (minecraft.screen != null) {
                    minecraft.screen.onClose();
                }
            }
            default -> {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else {
                    print("Unknown action: " + line);
                }
            }
        }
    }

    private void command(String command) throws CommandSyntaxException {
        if (fabric) {
            fabricCommands.execute(command, message -> print(message.getString()));
        } else {
            forgeCommands.execute(command, new CommandSourceStack(message -> print(message.getString())));
        }
    }

    /** One client tick at the game's pace: the tick events, then the world's entities. */
    private void tick() throws InterruptedException {
        // Ticks keep the game's pace of 20 a second, but only when an action asks for one, whereas
        // the game ticks without stopping.
        Thread.sleep(Math.max(0L, lastTick + TICK_MILLIS - System.currentTimeMillis()));
        lastTick = System.currentTimeMillis();
        if (fabric) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        } else {
            // Forge in the game posts the START phase before the client tick and END after it;
            // here both, like Fabric's END_CLIENT_TICK, fire before the entities tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        minecraft.tick();
    }

    private void spawn(String[] words) {
        float maxHealth = Float.parseFloat(words[2]);
        double x = 2 + mobs.size();
        Mob mob = words[1].equals("minecraft:iron_golem") ? new IronGolem(minecraft.level, x, 64, 0, maxHealth)
                : words.length > 3 && words[3].equals("hostile") ? new Monster(EntityType.byId(words[1]), minecraft.level, x, 64, 0, maxHealth)
                : new Mob(EntityType.byId(words[1]), minecraft.level, x, 64, 0, maxHealth);
        minecraft.level.addEntity(mob);
        mobs.add(mob);
        print("Mob " + mobs.size() + ": " + mob.m_6095_() + " at " + (int) x + " blocks");
    }

    private Mob mob(String number) {
        return mobs.get(Integer.parseInt(number) - 1);
    }

    private void gun(String action, Mob mob) {
        if (!ModList.get().isLoaded("tacz")) {
            print("The gun mod is not loaded");
            return;
        }
        Event event = switch (action) {
            case "shoot" -> new GunShootEvent(player);
            case "hurt" -> new EntityHurtByGunEvent(mob, player);
            case "kill" -> new EntityKillByGunEvent(mob, player);
            default -> throw new IllegalArgumentException(action);
        };
        MinecraftForge.EVENT_BUS.post(event);
        print("Gun " + action + " posted");
    }

    /** Draws the HUD, then the open screen, and prints the screen's widgets and all that was drawn. */
    private void render(int mouseX, int mouseY) {
        GuiGraphics graphics;
        if (fabric) {
            GuiGraphicsExtractor extractor = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
            HudElementRegistry.render(extractor, 1.0F);
            if (minecraft.screen != null) {
                minecraft.screen.extractRenderState(extractor, mouseX, mouseY, 1.0F);
            }
            graphics = extractor;
        } else {
            graphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
            if (minecraft.screen != null) {
                minecraft.screen.m_88315_(graphics, mouseX, mouseY, 1.0F);
            }
        }
        if (minecraft.screen != null) {
            print("Screen: " + minecraft.screen.title.getString());
            for (AbstractWidget widget : minecraft.screen.children()) {
                print((widget instanceof EditBox ? "  field \"" : "  button \"") + widget.text() + "\" at " + widget.bounds());
            }
        }
        graphics.drawn().forEach(this::print);
    }

    private <T extends AbstractWidget> List<T> widgets(Class<T> type) {
        List<T> found = new ArrayList<>();
        if (minecraft.screen != null) {
            for (AbstractWidget widget : minecraft.screen.children()) {
                if (type.isInstance(widget)) {
                    found.add(type.cast(widget));
                }
            }
        }
        return found;
    }

    private void print(String line) {
        output.append(line).append('\n');
    }

    private String take() {
        String text = output.toString();
        output.setLength(0);
        return text;
    }
}
