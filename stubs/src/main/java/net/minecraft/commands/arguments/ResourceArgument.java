// Stand-in for Minecraft's ResourceArgument: an entry of a registry, named by its identifier.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    private static final DynamicCommandExceptionType NOT_FOUND = new DynamicCommandExceptionType(id -> Component.translatable("argument.resource.not_found", id));

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final HolderLookup<T> lookup;

    public ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
        this.lookup = context.lookupOrThrow(registryKey);
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<?> context, String name, ResourceKey<Registry<T>> registryKey) throws CommandSyntaxException {
        Holder.Reference<T> holder = context.getArgument(name, Holder.Reference.class);
        // A wrong registry fails as not found here; Minecraft reports an invalid resource type
        // naming both registries.
        if (!holder.key().isFor(registryKey)) {
            throw NOT_FOUND.create(holder.key().identifier());
        }
        return holder;
    }

    @Override
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = IdentifierArgument.read(reader);
        ResourceKey<T> key = ResourceKey.create(registryKey, id);
        return lookup.get(key).orElseThrow(() -> {
            reader.setCursor(start);
            return NOT_FOUND.createWithContext(reader, id);
        });
    }

    @Override
    public String toString() {
        return "resource(" + registryKey.identifier() + ")";
    }
}
