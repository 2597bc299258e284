/*
 * Plays a timed arrival animation whose glyphs are encoded from the player's UUID. Every phase is
 * driven by one clock that starts at the first init. tick() fires one-shot sounds and heartbeats
 * at IntroSequence timestamps and calls finish once DURATION is reached, while the two extract
 * methods draw from the same seconds() value. finish runs at most once: it stops every sound this
 * screen started and passes the skipped flag to the completion callback. When the screen is opened
 * from the welcome screen, the apparition clock waits WELCOME_FADE_SECONDS while the background
 * fades from gray to black.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.intro.IntroSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.Musics;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix3x2fStack;

/**
 * The immersive arrival: glyphs encoded from the player's UUID appear one by
 * one, spiral into an opening portal and end in a white flash.
 */
public final class IntroScreen extends Screen {
    /**
     * Font applied to each glyph, so the encoded characters are drawn in the "alt" font rather
     * than the default one.
     */
    private static final FontDescription GALACTIC = new FontDescription.Resource(Identifier.withDefaultNamespace("alt"));
    // Dark gray background of the welcome screen.
    static final int WELCOME_BACKGROUND = 0xFF171717;
    /**
     * Length in seconds of the gray-to-black fade; seconds() holds the apparition clock at zero
     * for this long.
     */
    static final double WELCOME_FADE_SECONDS = 1.0;
    /**
     * One character per glyph index; glyph() takes substring(index, index + 1), so every index
     * passed to it must be below this string's length.
     */
    private final String glyphs;
    private final UUID uuid;
    private final Consumer<Boolean> complete;
    /**
     * Nanosecond time source; the public constructors use System::nanoTime, while the
     * package-private ones accept any supplier.
     */
    private final LongSupplier clock;
    /**
     * Either 0 or WELCOME_FADE_SECONDS; it is subtracted from elapsed time and also divides it in
     * extractBackground, where 0 is special-cased.
     */
    private final double welcomeFade;
    /**
     * Every sound this screen has started, kept so stopSounds can stop them on finish or removal.
     */
    private final List<ApparitionSound> sounds = new ArrayList<>();
    /**
     * Clock reading at the first init; -1 means not started, and elapsed() returns 0 until it is
     * set.
     */
    private long started = -1;
    /**
     * Next heartbeat to play, from 0 to 8; beat n is due at IntroSequence.revealAt(n * 4).
     */
    private int nextBeat;
    private TextureAtlasSprite portalSprite;
    /**
     * These three flags make the rumble, whisper and portal cues each play only once.
     */
    private boolean rumble;
    private boolean whisper;
    private boolean portal;
    private boolean finished;
    /**
     * Chooses the final background: white after a natural end, black after a skip.
     */
    private boolean skipped;
    /**
     * Set once the apparition reaches PORTAL_REVEAL; from then on getBackgroundMusic reports the
     * game music.
     */
    private boolean musicStarted;

    public IntroScreen(UUID uuid, Consumer<Boolean> complete) {
        this(uuid, complete, System::nanoTime);
    }

    /** {@code fromWelcome} first fades the welcome background to black before the apparition starts. */
    public IntroScreen(UUID uuid, Consumer<Boolean> complete, boolean fromWelcome) {
        this(uuid, complete, System::nanoTime, fromWelcome);
    }

    IntroScreen(UUID uuid, Consumer<Boolean> complete, LongSupplier clock) {
        this(uuid, complete, clock, false);
    }

    /**
     * Every constructor ends here, and the glyph string is encoded once from the UUID.
     */
    IntroScreen(UUID uuid, Consumer<Boolean> complete, LongSupplier clock, boolean fromWelcome) {
        super(Component.translatable("sanctuary.intro.title"));
        this.uuid = uuid;
        this.glyphs = IntroSequence.encode(uuid);
        this.complete = complete;
        this.clock = clock;
        this.welcomeFade = fromWelcome ? WELCOME_FADE_SECONDS : 0;
    }

    public UUID uuid() { return uuid; }

    boolean isFinished() { return finished; }

    /**
     * True until the game music starts or the intro finishes, whichever comes first.
     */
    public boolean waitingForMusic() { return !finished && !musicStarted; }

    public Music getBackgroundMusic() {
        return musicStarted ? Musics.GAME : null;
    }

    @Override
    protected void init() {
        // Only the first init records the start time and silences the current music, so a later
        // init, such as after a resize, does not restart the sequence.
        if (started < 0) {
            started = clock.getAsLong();
            minecraft.getMusicManager().stopPlaying();
        }
    }

    private double elapsed() {
        // Converts nanoseconds to seconds and clamps a negative difference to 0.
        return started < 0 ? 0 : Math.max(0, (clock.getAsLong() - started) / 1_000_000_000.0);
    }

    /** Apparition clock: does not begin while the welcome background fades to black. */
    private double seconds() {
        // With the welcome fade, 1.4 s elapsed gives 0.4 s of apparition, and anything under 1 s
        // gives 0.
        return Math.max(0, elapsed() - welcomeFade);
    }

    @Override
    public void tick() {
        if (finished) {
            return;
        }
        final double time = seconds();

        if (!musicStarted && time >= IntroSequence.PORTAL_REVEAL) {
            musicStarted = true;
            minecraft.getMusicManager().startPlaying(Musics.GAME);
        }
        // At 0.7 s two looping bed sounds start; ApparitionSound raises their volume as the
        // crescendo builds.
        if (!rumble && time >= 0.7) {
            rumble = true;
            play(SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(), 0.32f, 0.65f, true);
            play(SoundEvents.PORTAL_AMBIENT, 0.22f, 0.60f, true);
        }
        // At most one heartbeat per tick; beats already passed are skipped.
        if (nextBeat < 8 && time >= IntroSequence.revealAt(nextBeat * 4)) {
            // Volume and pitch rise with the beat index: beat 0 plays at 0.07 volume and 0.65
            // pitch, beat 7 at 0.315 and 1.105.
            play(SoundEvents.WARDEN_HEARTBEAT, 0.07f + nextBeat * 0.035f, 0.65f + nextBeat * 0.065f, false);
            // If a late tick finds beats 2 and 3 both due, beat 2 plays and nextBeat jumps to 4.
            do {
                nextBeat++;
            } while (nextBeat < 8 && time >= IntroSequence.revealAt(nextBeat * 4));
        }
        if (!whisper && time >= 11.5) {
            whisper = true;
            play(SoundEvents.WARDEN_LISTENING, 0.12f, 0.65f, false);
        }
        if (!portal && time >= IntroSequence.PORTAL) {
            portal = true;
            play(SoundEvents.END_PORTAL_SPAWN, 0.65f, 0.85f, false);
        }
        // finish(false) marks a natural end, which turns the background white.
        if (time >= IntroSequence.DURATION) {
            finish(false);
        }
    }

    private void play(SoundEvent sound, float volume, float pitch, boolean loop) {
        // The sound is recorded before it plays, so stopSounds also reaches sounds started in this
        // same tick.
        ApparitionSound instance = new ApparitionSound(sound, volume, pitch, loop);
        sounds.add(instance);
        minecraft.getSoundManager().play(instance);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Colour fade from the welcome background to pure black.
        final int gray = welcomeFade == 0 ? 0 : (int) Math.round(23 * (1 - IntroSequence.smooth(elapsed() / welcomeFade)));
        // The gray starts from 23, which matches each 0x17 channel of WELCOME_BACKGROUND, and is
        // scaled by 1 minus smooth of the fade fraction.
        graphics.fill(0, 0, width, height, finished && !skipped ? 0xffffffff : 0xff000000 | gray << 16 | gray << 8 | gray);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn after finishing or during the welcome fade, so only the background fill
        // shows then.
        if (finished || elapsed() < welcomeFade) {
            return; // the welcome fade is fully black
        }
        final double time = seconds();
        final double crescendo = IntroSequence.crescendo(time);
        final double fade = IntroSequence.fade(time);
        // Fits a 360 by 230 design area using the tighter axis; a 720 by 345 screen gives min(2.0,
        // 1.5) = 1.5.
        final float scale = Math.min(width / 360.0f, height / 230.0f);

        // Draws 34 dust points at a fixed angle step on nine rings of 35 to 131 units. The ellipse
        // is stretched 1.5 horizontally and 0.72 vertically, the rings shrink as the crescendo
        // rises, and everything rotates slowly with time.
        for (int index = 0; index < 34; index++) {
            final double angle = index * 2.399963229728653;
            final double radius = (35 + index % 9 * 12) * (1.12 - 0.18 * crescendo);
            final int px = (int) (width / 2 + Math.cos(angle + time * 0.022) * radius * scale * 1.5);
            final int py = (int) (height / 2 + Math.sin(angle + time * 0.022) * radius * scale * 0.72);
            // Alpha peaks at 38 and pulses with a phase offset per index, so the points do not
            // blink together.
            final int alpha = (int) (38 * crescendo * fade * (0.65 + 0.35 * Math.sin(time * 0.7 + index)));
            graphics.fill(px, py, px + 1, py + 1, alpha << 24 | 0x849EB7);
        }

        for (int index = 0; index < IntroSequence.GLYPHS; index++) {
            final double visibility = IntroSequence.opacity(index, time);
            // Glyphs that are not yet visible, or have faded, are skipped entirely.
            if (visibility <= 0.001) {
                continue;
            }
            // local is this glyph's progress through its own duration, 0 at its reveal; it drives
            // both the zoom and a per-index sideways shake.
            final double local = (time - IntroSequence.revealAt(index)) / IntroSequence.glyphDuration(index);
            final float distance = (float) (2.3 + 3.4 * IntroSequence.smooth(local / 1.25));
            final float shake = (float) (Math.sin(index * 2.1) * 7 * IntroSequence.smooth(local)) * scale;
            // The echoes are drawn from 4 down to 1, so the nearest one lands on top. Each echo
            // sits further down-left, is larger, has 0.36/echo of the opacity and alternates
            // between two colours.
            for (int echo = 4; echo >= 1; echo--) {
                glyph(graphics, index, width / 2.0f - shake * echo * 0.85f - echo * 3 * scale, height / 2.0f + echo * 3 * scale, scale * 1.85f * (distance + echo * 0.48f), visibility * 0.36 / echo, echo % 2 == 0 ? 0x9B72CD : 0x67ABB5);
            }
            // The main glyph is drawn last, over its echoes, at full visibility.
            glyph(graphics, index, width / 2.0f + shake, height / 2.0f, scale * 1.85f * distance, visibility, 0xC4D5DA);
        }

        if (time >= IntroSequence.SPIRAL) {
            // Spiral coordinates are multiplied by 0.62 of the screen diagonal around the centre.
            final double extent = Math.hypot(width, height) * 0.62;
            for (int index = 0; index < IntroSequence.GLYPHS; index++) {
                final double progress = IntroSequence.spiralProgress(index, time);
                // Progress runs to 1.2 because the farthest trail echo lags by 8 × 0.024 = 0.192.
                // At 1.2 every echo has passed 1 and is skipped, so the trail finishes after the
                // glyph.
                if (progress < 0 || progress > 1.2) {
                    continue;
                }
                final int trailCount = 8;
                for (int echo = trailCount; echo >= 1; echo--) {
                    final double past = progress - echo * 0.024;
                    if (past < 0 || past >= 1) {
                        continue;
                    }
                    final IntroSequence.SpiralPoint point = IntroSequence.spiralPoint(index, past);
                    final int px = (int) (width / 2 + point.x() * extent);
                    final int py = (int) (height / 2 + point.y() * extent);
                    final int size = (int) (scale * (2 + point.radius() * 13));
                    // The nearest echo gets alpha 33 and the farthest 12, each fading in over the
                    // first 0.06 of the path.
                    final int alpha = (int) ((36 - echo * 3) * IntroSequence.smooth(past / 0.06));
                    graphics.fill(px - size, py - size, px + size, py + size, alpha << 24 | 0x7555B5);
                    // Adds a one-pixel lighter edge along the top of each trail square.
                    graphics.fill(px - size, py - size, px + size, py - size + 1, alpha << 24 | 0xC3A8F0);
                }
                // The glyph itself shows only while on the path; it fades in over the first 0.06
                // and out from 0.93 to 1.
                if (progress <= 1) {
                    final IntroSequence.SpiralPoint point = IntroSequence.spiralPoint(index, progress);
                    final float x = (float) (width / 2 + point.x() * extent);
                    final float y = (float) (height / 2 + point.y() * extent);
                    final double enter = IntroSequence.smooth(progress / 0.06);
                    final double leave = 1 - IntroSequence.smooth((progress - 0.93) / 0.07);
                    glyph(graphics, index, x, y, scale * (float) (0.65 + point.radius() * 5.5), enter * leave, 0xD1B9F1);
                }
            }

            // The portal opening runs over 5.5 s after PORTAL_REVEAL; this local variable shadows
            // the portal field.
            final double portal = IntroSequence.smooth((time - IntroSequence.PORTAL_REVEAL) / 5.5);
            // base is the half-size: 3 × scale plus up to 0.68 of the larger screen side. The 2.2
            // exponent keeps the early growth slow.
            final int base = (int) (3 * scale + Math.max(width, height) * 0.68 * Math.pow(portal, 2.2));
            // Eight glow squares are drawn, each 3 units further out and dimmer at 32 × portal /
            // echo.
            for (int echo = 8; echo >= 1; echo--) {
                final int spread = echo * 3;
                final int alpha = (int) (32 * portal / echo);
                graphics.fill(width / 2 - base - spread, height / 2 - base - spread, width / 2 + base + spread, height / 2 + base + spread, alpha << 24 | 0xAF88E2);
            }
            if (portal > 0) {
                // The nether portal sprite is looked up on the first frame the portal shows and
                // reused afterwards.
                if (portalSprite == null) {
                    portalSprite = minecraft.getModelManager().getBlockStateModelSet()
                            .getParticleMaterial(Blocks.NETHER_PORTAL.defaultBlockState()).sprite();
                }
                graphics.blitSprite(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, portalSprite, width / 2 - base, height / 2 - base, base * 2, base * 2);
                // Darken the portal until the aperture is fully open.
                final int wash = (int) (170 * (1 - portal));
                graphics.fill(width / 2 - base, height / 2 - base, width / 2 + base, height / 2 + base, wash << 24);
            }
        }

        final double white = IntroSequence.white(time);
        if (white > 0) {
            // The white flash covers everything drawn so far in this frame.
            graphics.fill(0, 0, width, height, (int) (255 * white) << 24 | 0xffffff);
        }
        // The skip hint shows after 3 s and is hidden once the white flash begins.
        if (time > 3 && white == 0) {
            graphics.centeredText(font, Component.translatable("sanctuary.intro.skip"), width / 2, height - 20, 0xFF53505D);
        }
    }

    private void glyph(GuiGraphicsExtractor graphics, int index, float x, float y, float scale, double opacity, int rgb) {
        // Glyphs with no opacity or no size are not drawn.
        if (opacity <= 0 || scale <= 0) {
            return;
        }
        final MutableComponent component = Component.literal(glyphs.substring(index, index + 1))
                .withStyle(style -> style.withFont(GALACTIC));
        // Opacity darkens the colour toward black while alpha stays at 0xff, which reads as fading
        // against the black background.
        final int red = (int) (((rgb >> 16) & 0xff) * opacity);
        final int green = (int) (((rgb >> 8) & 0xff) * opacity);
        final int blue = (int) ((rgb & 0xff) * opacity);
        final Matrix3x2fStack pose = graphics.pose();
        // Push and pop keep the translation and scale local to this glyph. Half the text width is
        // subtracted so the glyph is centred on x.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(font, component, -font.width(component) / 2, -4, 0xff000000 | red << 16 | green << 8 | blue, false);
        pose.popMatrix();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key 41 finishes as a skip only after 1 s of apparition. Every key press returns true, so
        // none pass beyond this screen.
        if (event.key() == 41) {
            if (seconds() >= 1) {
                finish(true);
            }
            return true;
        }
        return true;
    }

    /**
     * Guarded so that a natural end and a skip cannot both run the completion callback.
     */
    private void finish(boolean skipped) {
        if (finished) {
            return;
        }
        finished = true;
        this.skipped = skipped;
        stopSounds();
        // The music is handed to IntroClient only if it has started and no level exists yet.
        if (musicStarted && minecraft.level == null) {
            // No level yet: keep the arrival music going.
            IntroClient.keepArrivalMusic();
        }
        complete.accept(skipped);
    }

    private void stopSounds() {
        for (ApparitionSound sound : sounds) {
            // Each sound is marked stopped on its own side as well as through the sound manager,
            // and the list is then emptied.
            sound.close();
            minecraft.getSoundManager().stop(sound);
        }
        sounds.clear();
    }

    @Override
    public void removed() {
        // Replacing the screen stops its sounds even when finish never ran.
        stopSounds();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape does not close the screen through the default path; onClose decides instead.
        return false;
    }

    @Override
    public void onClose() {
        // A close request before 1 s of apparition is ignored, so the screen stays open.
        if (seconds() >= 1) {
            finish(true);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running underneath the intro.
        return false;
    }

    /**
     * Ambient sound whose volume follows the intro timeline every tick and which stops itself when
     * the intro ends.
     */
    private final class ApparitionSound extends AbstractTickableSoundInstance {
        private final float gain;
        /**
         * Looping bed sounds swell with the crescendo; the one-shot sounds follow only the fade.
         */
        private final boolean bed;

        ApparitionSound(SoundEvent sound, float gain, float pitch, boolean loop) {
            super(sound, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.gain = gain;
            this.bed = loop;
            this.pitch = pitch;
            this.looping = loop;
            // Relative with no attenuation, so the sound plays at the same level wherever the
            // player is.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            // The volume starts low and is replaced at once by the tick() call below with the
            // timeline value.
            this.volume = 0.01f;
            tick();
        }

        @Override
        public void tick() {
            // Stops once the intro has finished or another screen has replaced this one.
            if (finished || minecraft.gui.screen() != IntroScreen.this) {
                stop();
                return;
            }
            final double time = seconds();
            // A bed sound at crescendo 0 plays at 0.03 × gain × fade, rising to gain × fade at
            // crescendo 1.
            volume = gain * (float) IntroSequence.fade(time) * (bed ? (float) (0.03 + 0.97 * IntroSequence.crescendo(time)) : 1);
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound engine start the sound even while its computed volume is zero.
            return true;
        }

        void close() {
            stop();
        }
    }
}
