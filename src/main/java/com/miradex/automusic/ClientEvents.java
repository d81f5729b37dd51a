/*
 * Game-bus listeners that turn client events into calls on ForgeMusicDirector and filter sounds.
 * initialize() sets up the director before registering this class's static handlers, so no handler
 * runs against an uninitialised director, and it calls TaczCompat last. At the end of each client
 * tick it acts on the settings key, then ticks the director. Attacks and damage involving the
 * local player become recordAttack or recordDamage calls. The /automusic client command tree
 * exposes status, reload, stop, three screens, a combat test and the debug switch.
 */
package com.miradex.automusic;

import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class ClientEvents {
    private ClientEvents() {
    }

    static void initialize() {
        ForgeMusicDirector.initialize();
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        TaczCompat.initialize();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase proceeds, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // consumeOpenSettings() is evaluated first, so a press is consumed even when f_91080_ is
        // non-null rather than carried over to a later tick.
        if (ForgeClientUi.consumeOpenSettings() && client.f_91080_ == null) {
            // Passing null matches client.f_91080_ here, because the condition above requires it
            // to be null.
            client.m_91152_(new ForgeConfigScreen(null));
        }
        ForgeMusicDirector.tick(client);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Only attacks by the local player count, and only when the attacker's level is the
        // client's.
        if (event.getEntity().m_9236_().f_46443_ && event.getEntity() == client.f_91074_) {
            ForgeMusicDirector.recordAttack(event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Guards against damage events that arrive while there is no local player.
        if (client == null || client.f_91074_ == null) {
            return;
        }
        UUID self = client.f_91074_.m_20148_();
        Entity victim = event.getEntity();
        DamageSource source = event.getSource();
        Entity direct = source.m_7639_();
        Entity indirect = source.m_7640_();
        // Entities are matched by UUID, so the same entity is recognised even when the event
        // carries a different object. Being hit takes priority, then a direct hit by the player,
        // then an indirect one.
        if (victim.m_20148_().equals(self)) {
            // Passes direct when present, otherwise indirect, which may itself be null.
            ForgeMusicDirector.recordDamage(direct != null ? direct : indirect);
        } else if (direct != null && direct.m_20148_().equals(self)) {
            ForgeMusicDirector.recordAttack(victim);
        } else if (indirect != null && indirect.m_20148_().equals(self)) {
            ForgeMusicDirector.recordAttack(victim);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        ForgeDebugOverlay.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // While the director is playing with suppression on, music-category sounds are cancelled.
        // The return skips the weather check below.
        if (sound != null
                && ForgeMusicDirector.isPlaying()
                && ForgeMusicDirector.suppressVanillaMusicEnabled()
                && sound.m_8070_() == SoundSource.MUSIC) {
            event.setSound(null);
            return;
        }
        // Apart from that case, the only sounds cancelled are the two fire-extinguish names below,
        // and only while WeatherDirector asks for it.
        if (!WeatherDirector.shouldSuppressForcedRainExtinguishSound()) {
            return;
        }
        if ("entity.generic.extinguish_fire".equals(event.getName()) || "block.fire.extinguish".equals(event.getName())) {
            event.setSound(null);
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Each literal leads to one director action or one screen. The debug node toggles when
        // given no argument, or sets the value explicitly with on or off.
        event.getDispatcher().register(Commands.m_82127_("automusic")
                .then(Commands.m_82127_("status").executes(context -> feedback(context, ForgeMusicDirector.status())))
                .then(Commands.m_82127_("reload").executes(context -> {
                    ForgeMusicDirector.reloadConfig();
                    return feedback(context, "Auto Music config reloaded");
                }))
                .then(Commands.m_82127_("stop").executes(context -> {
                    ForgeMusicDirector.stopAll();
                    return feedback(context, "Auto Music stopped");
                }))
                .then(Commands.m_82127_("config").executes(context -> {
                    Minecraft client = Minecraft.m_91087_();
                    client.m_91152_(new ForgeConfigScreen(client.f_91080_));
                    return 1;
                }))
                .then(Commands.m_82127_("library").executes(context -> {
                    Minecraft client = Minecraft.m_91087_();
                    client.m_91152_(new ForgeMusicLibraryScreen(client.f_91080_));
                    return 1;
                }))
                .then(Commands.m_82127_("info").executes(context -> {
                    Minecraft client = Minecraft.m_91087_();
                    client.m_91152_(new ForgeInfoScreen(client.f_91080_));
                    return 1;
                }))
                .then(Commands.m_82127_("test").then(Commands.m_82127_("combat").executes(context -> {
                    ForgeMusicDirector.testCombatMusic();
                    return feedback(context, "Auto Music test started");
                })))
                .then(Commands.m_82127_("debug")
                .executes(context -> {
                    AutoMusicConfig config = ForgeMusicDirector.config();
                    // When config() returns null, debug mode is set to false rather than toggled.
                    ForgeMusicDirector.setDebugMode(config != null && !config.debugMode);
                    return feedback(context, "Auto Music debug toggled");
                })
                .then(Commands.m_82127_("on").executes(context -> {
                    ForgeMusicDirector.setDebugMode(true);
                    return feedback(context, "Auto Music debug: on");
                }))
                .then(Commands.m_82127_("off").executes(context -> {
                    ForgeMusicDirector.setDebugMode(false);
                    return feedback(context, "Auto Music debug: off");
                }))));

    }

    private static int feedback(CommandContext<CommandSourceStack> context, String message) {
        context.getSource().m_288197_(() -> Component.m_237113_(message), false);
        // Returns 1, the command success count Brigadier expects from executes.
        return 1;
    }
}
