/*
 * Renders a six-face cube panorama from the player's eye when the screenshot key is pressed. Each
 * face is rendered at a square resolution by turning the player to one of six directions. Colour
 * PNGs, depth and fog files and a JSON description go to a new directory under
 * screenshots/panoramas, and the files are written asynchronously on the IO pool. The static flags
 * are shared: rendering is true only while faces are being drawn (ZoomClient checks it), and busy
 * stays true from the start of a capture until its future completes and the completion handler
 * clears it on the client thread.
 */
package fr.ixrerix.sanctuary.client.panorama;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.client.PanoramaFogAccess;
import fr.ixrerix.sanctuary.mixin.client.PanoramaRendererAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.SharedConstants;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public final class PanoramaCapture {
    /**
     * Set true just before the first face is rendered and cleared in capture's finally block, or
     * by request's catch block if capture throws.
     */
    private static boolean rendering;
    private static boolean busy;
    /**
     * Future of the most recent capture, resolving to its output directory; it starts out already
     * completed with null.
     */
    private static CompletableFuture<Path> last = CompletableFuture.completedFuture(null);

    public static boolean rendering() {
        return rendering;
    }

    public static boolean busy() {
        return busy;
    }

    public static CompletableFuture<Path> lastCapture() {
        return last;
    }

    public static Component label(String key, Object... arguments) {
        return Component.translatable("sanctuary.panorama." + key, arguments);
    }

    /** With the option on, the screenshot key also captures a panorama. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Every queued screenshot click is drained each tick whether or not the option is on;
            // each click that arrives while the option is enabled asks for a capture.
            while (minecraft.options.keyScreenshot.consumeClick())
                if (PanoramaOptions.get().enabled) request(minecraft);
        });
    }

    public static void request(Minecraft minecraft) {
        // A second request while writes are still pending is refused, so two captures never share
        // the renderer or the busy flag.
        if (busy) {
            minecraft.showDebugChat(label("busy"));
            return;
        }

        if (minecraft.player == null || minecraft.level == null || minecraft.player.isSleeping() || minecraft.player.isDeadOrDying()) {
            minecraft.showDebugChat(label("unavailable"));
            return;
        }

        // capture can throw before it returns a future, for example from the casts made ahead of
        // its try block. That error becomes a failed future, so the completion handler below still
        // clears busy.
        try {
            last = capture(minecraft, PanoramaOptions.get().resolution);
        } catch (Throwable throwable) {
            rendering = false;
            last = CompletableFuture.failedFuture(throwable);
        }
        // The handler runs on the client thread because write futures finish on IO pool threads.
        // On success, path is the capture directory, and its name is shown as a clickable link
        // that opens it.
        last.whenComplete((path, throwable) -> minecraft.execute(() -> {
            busy = false;
            if (throwable != null) {
                SanctuaryMod.LOGGER.error("Panorama capture failed", throwable);
                minecraft.showDebugChat(Component.translatable("screenshot.failure", throwable.getMessage()));
            } else {
                minecraft.showDebugChat(Component.translatable(
                        "screenshot.success",
                        Component.literal(path.getFileName().toString()).withStyle(style -> style.withUnderlined(true).withClickEvent(new ClickEvent.OpenFile(path.toFile())))
                ));
            }
        }));
    }

    /**
     * Saves every view setting that it changes, renders the six faces, restores the view in
     * finally, and returns a future that completes once every queued write has finished.
     */
    private static CompletableFuture<Path> capture(Minecraft minecraft, int size) {
        busy = true;
        LocalPlayer player = minecraft.player;
        Camera camera = minecraft.gameRenderer.mainCamera();
        Window window = minecraft.getWindow();
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        int windowWidth = window.getWidth();
        int windowHeight = window.getHeight();
        int targetWidth = target.width;
        int targetHeight = target.height;
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        float oldYaw = player.yRotO;
        float oldPitch = player.xRotO;
        CameraType cameraType = minecraft.options.getCameraType();
        Entity cameraEntity = camera.entity();
        boolean panoramicMode = camera.isPanoramicMode();
        boolean renderOutline = ((PanoramaRendererAccess) minecraft.gameRenderer).sanctuary$outline();
        // Collects one future per file write, so the result can wait for every file, including
        // files already queued when a later face fails.
        ArrayList<CompletableFuture<?>> writes = new ArrayList<>();
        ArrayList<Map<String, Object>> faceMetadata = new ArrayList<>();
        Path directory = null;
        Throwable failure = null;

        try {
            Path container = minecraft.gameDirectory.toPath().resolve("screenshots/panoramas");
            Files.createDirectories(container);
            // The temporary directory name starts with the date and time followed by a dash, with
            // a unique suffix added, so captures never overwrite each other.
            directory = Files.createTempDirectory(container, Util.getFilenameFormattedDateTime() + "-");
            minecraft.showDebugChat(label("started"));
            rendering = true;
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            camera.setEntity(player);
            camera.enablePanoramicMode();
            minecraft.gameRenderer.setRenderBlockOutline(false);
            window.setWidth(size);
            window.setHeight(size);
            minecraft.gameRenderer.resize(size, size);
            // Records whether the device uses a 0 to 1 clip depth range; PanoramaDepth needs this
            // to unproject depth values, and it is also stored in the JSON.
            boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
            boolean realFog = PanoramaFogAccess.sanctuary$enabled();

            // Faces 0 to 3 turn 0, 90, 180 and -90 degrees from the current yaw at level pitch.
            // Face 4 uses pitch -90 (looking up) and face 5 uses pitch 90 (looking down).
            int[] yaws = {0, 90, 180, -90, 0, 0};
            for (int i = 0; i < 6; i++) {
                int face = i;
                RenderSystem.getDevice().createCommandEncoder().submit();
                player.setYRot(yaw + yaws[face]);
                player.setXRot(face == 4 ? -90.0F : face == 5 ? 90.0F : 0.0F);
                // The previous-tick rotations are set equal to the new ones, so any interpolation
                // between them lands exactly on the face direction.
                player.yRotO = player.getYRot();
                player.xRotO = player.getXRot();
                minecraft.gameRenderer.update(DeltaTracker.ONE);
                minecraft.gameRenderer.extract(DeltaTracker.ONE, true);
                var state = minecraft.gameRenderer.gameRenderState();
                var cameraState = state.levelRenderState.cameraRenderState;
                // View bobbing, damage tilt and screen effects are zeroed in the extracted state,
                // so they cannot shift or cover a face.
                state.optionsRenderState.bobView = false;
                state.optionsRenderState.damageTiltStrength = 0.0;
                state.optionsRenderState.screenEffectScale = 0.0F;
                cameraState.entityRenderState.isLiving = false;
                PanoramaRendererAccess panoramicRenderer = (PanoramaRendererAccess) minecraft.gameRenderer;
                panoramicRenderer.sanctuary$prepareEffects(state.requestedPostEffects);
                minecraft.gameRenderer.renderLevel();
                panoramicRenderer.sanctuary$applyEffects();
                // Projection times view rotation maps camera-relative points to clip space. Its
                // inverse is used to reconstruct those points from depth, so their lengths are
                // distances from the eye.
                Matrix4f projection = new Matrix4f(cameraState.projectionMatrix).mul(cameraState.viewRotationMatrix);
                Matrix4f inverseProjection = new Matrix4f(projection).invert();
                PanoramaDepth.Fog fog = PanoramaDepth.Fog.of(cameraState.fogData);
                float far = cameraState.depthFar;
                LinkedHashMap<String, Object> cameraMetadata = new LinkedHashMap<>();
                cameraMetadata.put("face", i);
                cameraMetadata.put("yaw", cameraState.yRot);
                cameraMetadata.put("pitch", cameraState.xRot);
                cameraMetadata.put("camera", new double[]{cameraState.pos.x, cameraState.pos.y, cameraState.pos.z});
                cameraMetadata.put("view_projection_column_major", projection.get(new float[16]));
                cameraMetadata.put("inverse_view_projection_column_major", inverseProjection.get(new float[16]));
                cameraMetadata.put("depth_png_max_blocks", far);
                cameraMetadata.put("fog", fog);
                faceMetadata.add(cameraMetadata);
                Path output = directory;
                SanctuaryMod.LOGGER.info(
                        "Panorama face {} target {}x{} texture {}x{} format {}",
                        i,
                        target.width,
                        target.height,
                        target.getColorTexture().getWidth(0),
                        target.getColorTexture().getHeight(0),
                        target.getColorTexture().getFormat()
                );
                // The colour future is registered before the screenshot call, so a synchronous
                // failure still marks it failed before the error is rethrown and ends the loop.
                CompletableFuture<Void> colorWritten = new CompletableFuture<>();
                writes.add(colorWritten);
                try {
                    Screenshot.takeScreenshot(target, image -> Util.ioPool().execute(() -> {
                        // try-with-resources closes the captured image after it is written, even
                        // when the write fails.
                        try (image) {
                            image.writeToFile(output.resolve("panorama_" + face + ".png"));
                            colorWritten.complete(null);
                        } catch (Throwable throwable) {
                            colorWritten.completeExceptionally(throwable);
                        }
                    }));
                } catch (Throwable throwable) {
                    colorWritten.completeExceptionally(throwable);
                    throw throwable;
                }

                GpuTexture depthTexture = target.getDepthTexture();
                // Only 4-byte depth texels are accepted, because the copy below reads each texel
                // as one float.
                if (depthTexture == null || depthTexture.getFormat().blockSize() != 4) {
                    throw new IllegalStateException("Unsupported panorama depth texture");
                }

                CompletableFuture<Void> depthWritten = new CompletableFuture<>();
                // The buffer holds one 4-byte float per pixel, so a 1024 face needs 1024 × 1024 ×
                // 4 bytes.
                GpuBuffer depthBuffer = RenderSystem.getDevice().createBuffer(
                        () -> "Sanctuary panorama depth",
                        9,
                        (long) size * size * Float.BYTES
                );
                writes.add(depthWritten);
                try {
                    // The callback runs when the copy has finished. It owns the buffer from then
                    // on, and the try block closes both the mapping and the buffer.
                    RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(depthTexture, depthBuffer, 0L, () -> {
                        try (depthBuffer; GpuBufferSlice.MappedView data = depthBuffer.map(true, false)) {
                            ByteBuffer raw = data.data().order(ByteOrder.nativeOrder());
                            float[] depth = new float[size * size];
                            // GPU rows run bottom-up; flip them so the first row is the top of the image.
                            for (int y = 0; y < size; y++) {
                                for (int x = 0; x < size; x++) {
                                    // With size 4, GPU row 0 goes to row 3 and GPU row 3 goes to
                                    // row 0.
                                    depth[x + (size - y - 1) * size] = raw.getFloat((x + y * size) * Float.BYTES);
                                }
                            }
                            // The depth array is copied out of the mapped buffer first, so
                            // encoding on the IO pool does not depend on the GPU mapping.
                            Util.ioPool().execute(() -> {
                                try {
                                    PanoramaDepth.write(output, face, size, depth, inverseProjection, zeroToOne, far, fog, realFog);
                                    depthWritten.complete(null);
                                } catch (Throwable throwable) {
                                    depthWritten.completeExceptionally(throwable);
                                }
                            });
                        } catch (Throwable throwable) {
                            depthWritten.completeExceptionally(throwable);
                        }
                    }, 0);
                } catch (Throwable throwable) {
                    // If the copy cannot be scheduled the callback never runs, so the buffer is
                    // closed here instead.
                    depthBuffer.close();
                    depthWritten.completeExceptionally(throwable);
                    throw throwable;
                }
            }
            // A final submit sends the last face's depth copy, which has no later loop pass to
            // submit it.
            RenderSystem.getDevice().createCommandEncoder().submit();
            LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("schema", 1);
            metadata.put("minecraft", SharedConstants.getCurrentVersion().name());
            metadata.put("size", size);
            metadata.put("fov_degrees", 90);
            metadata.put("depth_reversed", true);
            metadata.put("clip_z_zero_to_one", zeroToOne);
            metadata.put("fog_enabled", realFog);
            metadata.put("pixel_origin", "top_left");
            metadata.put("depth_f32", "Raw reversed GPU depth; little-endian float32, row-major, zero = no surface");
            metadata.put("depth_png", "16-bit grayscale spherical distance / per-face depth_png_max_blocks; sky white");
            metadata.put("fog_png", "Reconstructed native terrain fog opacity, 16-bit grayscale; no-surface sky white. Transparent surfaces, clouds, particles and custom shaders may differ.");
            metadata.put("post_effects", minecraft.gameRenderer.getAppliedPostEffects().stream().map(Object::toString).toList());
            metadata.put("faces", faceMetadata);
            Path output = directory;
            // The JSON is written with CREATE_NEW on the IO pool; an IO error is wrapped so that
            // it fails this write future.
            writes.add(CompletableFuture.runAsync(() -> {
                try {
                    Files.writeString(
                            output.resolve("capture.json"),
                            new GsonBuilder().setPrettyPrinting().create().toJson(metadata),
                            StandardOpenOption.CREATE_NEW
                    );
                } catch (Exception exception) {
                    throw new CompletionException(exception);
                }
            }, Util.ioPool()));
        } catch (Throwable throwable) {
            failure = throwable;
        } finally {
            // Restores everything in the reverse order of the changes. Panoramic mode is turned
            // off only if it was off before the capture.
            rendering = false;
            player.setYRot(yaw);
            player.setXRot(pitch);
            player.yRotO = oldYaw;
            player.xRotO = oldPitch;
            minecraft.options.setCameraType(cameraType);
            camera.setEntity(cameraEntity);
            if (!panoramicMode) camera.disablePanoramicMode();
            minecraft.gameRenderer.setRenderBlockOutline(renderOutline);
            window.setWidth(windowWidth);
            window.setHeight(windowHeight);
            // The renderer returns to the saved target size, and update and extract run again so
            // the next frame is built from the restored camera.
            minecraft.gameRenderer.resize(targetWidth, targetHeight);
            minecraft.gameRenderer.update(DeltaTracker.ONE);
            minecraft.gameRenderer.extract(DeltaTracker.ONE, true);
        }

        Path output = directory;
        Throwable error = failure;
        // allOf waits for every write, even after a failure, so busy clears only when nothing is
        // still writing. A stored failure then takes priority over the directory path.
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
            if (error != null) throw new CompletionException(error);
            return output;
        });
    }
}
