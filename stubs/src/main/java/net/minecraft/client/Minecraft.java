// Stand-in for the game's client (both name sets): holds the world, the local player, the open
// screen and the sound system; no engine runs behind it. Each field under two names is set in one
// place.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

public final class Minecraft {
    /** The scaled window that screens are laid out in. */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static Minecraft instance;

    public LocalPlayer player;
    public LocalPlayer f_91074_;
    public ClientLevel level;
    public ClientLevel f_91073_;
    public Screen screen;
    public Screen f_91080_;
    public final Font font = new Font();
    public final Font f_91062_ = font;
    public final Options options = new Options();
    public final Options f_91066_ = options;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    private final MusicManager musicManager = new MusicManager();
    private final SoundManager soundManager = new SoundManager();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static Minecraft m_91087_() {
        return getInstance();
    }

    /** Joins a world with its local player, or leaves it with nulls. */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.level = this.f_91073_ = level;
        this.player = this.f_91074_ = player;
    }

    /** A screen that opens another one while it initialises leaves that other one open. */
    public void setScreen(Screen screen) {
        this.screen = this.f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public void m_91152_(Screen screen) {
        setScreen(screen);
    }

    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public boolean m_91104_() {
        return isPaused();
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public float getMusicVolume() {
        return options.m_92147_(SoundSource.MUSIC);
    }

    /** The world's part of a client tick: its entities tick. */
    public void tick() {
        if (level != null) {
            level.tickEntities();
        }
    }
}
