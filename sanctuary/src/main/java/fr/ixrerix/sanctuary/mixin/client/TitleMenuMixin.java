/*
 * Reshapes the title screen. The online button becomes a friends button, the friends, language and
 * accessibility buttons are removed, Realms notifications are turned off, and the mod version is
 * drawn in the top-left corner. The wrap on Button.builder in createNormalMenuOptions relabels the
 * button first. The init hook then removes widgets, copies the vanilla friends button's active
 * state onto the relabelled button, moves the options and quit buttons up, and clears the shadowed
 * fields. Every button is matched by its translation key through sanctuary$key, not by its
 * position.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.friends.FriendsOverlayScreen;
import net.minecraft.client.gui.screens.options.OnlineOptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TitleScreen.class)
public abstract class TitleMenuMixin extends Screen {
  @Shadow
  private @Nullable FriendsButton friends;

  @Shadow
  private @Nullable RealmsNotificationsScreen realmsNotificationsScreen;

  /**
   * Read once, when the class initializes, from the Fabric metadata of the mod with id
   * "sanctuary"; orElseThrow throws if no such mod is loaded.
   */
  @Unique
  private static final String SANCTUARY_VERSION = FabricLoader.getInstance()
      .getModContainer("sanctuary")
      .orElseThrow()
      .getMetadata()
      .getVersion()
      .getFriendlyString();

  protected TitleMenuMixin(final Component title) {
    super(title);
  }

  @WrapOperation(
      method = "createNormalMenuOptions",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/client/gui/components/Button;builder(Lnet/minecraft/network/chat/Component;Lnet/minecraft/client/gui/components/Button$OnPress;)Lnet/minecraft/client/gui/components/Button$Builder;"))
  private Button.Builder sanctuary$friendsRow(
      final Component message, final Button.OnPress action, final Operation<Button.Builder> original) {
    // Only the builder whose label has the key menu.online is changed; every other button is built
    // unchanged.
    if (!sanctuary$key(message, "menu.online")) {
      return original.call(message, action);
    }

    // Keeps the original builder call but gives it a new label and an action that goes through
    // OnlineOptionsScreen.confirmFriendsListEnabled, with a callback that opens
    // FriendsOverlayScreen with this screen as its parent.
    return original.call(
        Component.translatable("sanctuary.menu.friends"),
        (Button.OnPress) button -> OnlineOptionsScreen
            .confirmFriendsListEnabled(minecraft, () -> minecraft.gui.setScreen(new FriendsOverlayScreen(this)), this));
  }

  @Inject(method = "init", at = @At("TAIL"))
  private void sanctuary$compactMenu(final CallbackInfo ci) {
    // Iterates over a copy, because removeWidget changes children() during the loop.
    for (final var child : List.copyOf(children())) {
      // Children that are not AbstractWidget have no message to match, so they are skipped.
      if (!(child instanceof final AbstractWidget widget)) {
        continue;
      }

      final var message = widget.getMessage();
      if (widget instanceof FriendsButton
          || sanctuary$key(message, "options.language")
          || sanctuary$key(message, "options.accessibility")) {
        removeWidget(widget);
        continue;
      }

      if (sanctuary$key(message, "sanctuary.menu.friends")) {
        // This reads the vanilla friends button before it is nulled after the loop. The relabelled
        // button is enabled only if that button exists and is active.
        widget.active = friends != null && friends.active;
        continue;
      }

      // Close the gap left by the removed buttons.
      if (sanctuary$key(message, "menu.options") || sanctuary$key(message, "menu.quit")) {
        widget.setY(widget.getY() - 24);
      }
    }

    // Nulled only after the loop, because the loop reads friends; from here on TitleScreen code
    // sees neither the friends button nor a Realms notification screen.
    friends = null;
    realmsNotificationsScreen = null;
  }

  @Inject(method = "realmsNotificationsEnabled", at = @At("HEAD"), cancellable = true)
  private void sanctuary$noRealmsNotifications(final CallbackInfoReturnable<Boolean> cir) {
    // Cancels at HEAD, so this method always returns false and its vanilla body never runs.
    cir.setReturnValue(false);
  }

  @Inject(method = "extractRenderState", at = @At("TAIL"))
  private void sanctuary$version(
      final GuiGraphicsExtractor graphics,
      final int mouseX,
      final int mouseY,
      final float partialTick,
      final CallbackInfo ci) {
    // Drawn at TAIL, so it sits over the rest of the title screen, 6 pixels from the top-left
    // corner, in opaque white ARGB.
    graphics.text(
        font,
        Component.translatable("sanctuary.menu.version", SANCTUARY_VERSION),
        6,
        6,
        0xFFFFFFFF);
  }

  @Unique
  private static boolean sanctuary$key(final Component message, final String key) {
    // True only for translatable content whose key equals the given one exactly, whatever its
    // arguments; literal text always gives false.
    return message.getContents() instanceof final TranslatableContents text && text.getKey().equals(key);
  }
}
