/*
 * Builds a Minecraft options sub-screen with six notification settings, each an OptionInstance
 * bound to the shared NotificationOptions object from NotificationClient. Each change callback
 * writes the new value into that object and saves it immediately, so there is no separate confirm
 * step. Four settings are on/off toggles, one cycles through the layout positions and one is an
 * integer slider.
 */
package fr.ixrerix.sanctuary.client;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.notifications.NotificationLayout;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** Feed options. Every choice applies and persists the moment it is changed; the duration shows live
 * inside the slider's own caption. */
public final class NotificationOptionsScreen extends OptionsSubScreen {

    /**
     * The parent screen goes to the superclass, which returns to it when this screen closes.
     */
    public NotificationOptionsScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, NotificationClient.label("title"));
    }

    @Override
    protected void addOptions() {
        // The options object is fetched once, and every callback below captures this same
        // instance, so each change edits it and saves it.
        NotificationOptions config = NotificationClient.options();
        this.list.addBig(OptionInstance.createBoolean("sanctuary.notifications.discoveries",
                OptionInstance.cachedConstantTooltip(NotificationClient.label("discoveries_hint")), config.discoveries,
                value -> {
                    config.discoveries = value;
                    // Only this toggle also clears the feed, so entries shown under the old
                    // setting do not stay on screen.
                    NotificationClient.clearFeed();
                    config.save();
                }));
        this.list.addBig(OptionInstance.createBoolean("sanctuary.notifications.collections",
                OptionInstance.cachedConstantTooltip(NotificationClient.label("collections_hint")), config.collections,
                value -> {
                    config.collections = value;
                    config.save();
                }));
        this.list.addBig(OptionInstance.createBoolean("sanctuary.notifications.advancements",
                OptionInstance.cachedConstantTooltip(NotificationClient.label("advancements_hint")),
                config.advancements, value -> {
                    config.advancements = value;
                    config.save();
                }));
        this.list.addBig(OptionInstance.createBoolean("sanctuary.notifications.pinned",
                OptionInstance.cachedConstantTooltip(NotificationClient.label("pinned_hint")),
                config.pinnedAdvancements, value -> {
                    config.pinnedAdvancements = value;
                    config.save();
                }));
        // The caption key is "position." plus the lowercased constant name. The codec restores a
        // stored string with valueOf, so the saved text must match a constant name exactly.
        this.list.addBig(new OptionInstance<>("sanctuary.notifications.position",
                OptionInstance.cachedConstantTooltip(NotificationClient.label("position_hint")),
                (Component caption, NotificationLayout.Position value) -> NotificationClient.label("position."
                        + value.name().toLowerCase(Locale.ROOT)),
                new OptionInstance.Enum<>(List.of(NotificationLayout.Position.values()),
                        Codec.STRING.xmap(NotificationLayout.Position::valueOf, Enum::name)),
                config.position,
                value -> {
                    config.position = value;
                    config.save();
                }));
        // The slider covers 3 to 15 seconds. Its caption passes the current number into the
        // "seconds" label, so a value of 5 shows that label filled with 5.
        this.list.addBig(new OptionInstance<>("sanctuary.notifications.duration", OptionInstance.noTooltip(),
                (Component caption, Integer value) -> NotificationClient.label("seconds", value),
                new OptionInstance.IntRange(3, 15),
                config.seconds,
                value -> {
                    config.seconds = value;
                    config.save();
                }));
    }
}
