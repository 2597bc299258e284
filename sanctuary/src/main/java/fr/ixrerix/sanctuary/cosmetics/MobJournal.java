/*
 * Writes diary pages into a writable book that a mob wears as head equipment. write reads the
 * book, picks a personality and a language, and appends one page. The page joins an opening that
 * rotates with the page index and one of three thoughts chosen for the personality, for whether
 * the mob was hurt, and for the language. The language is stored in the book's custom data. write
 * then republishes the mob's appearance through MobHeadService, which hides the pages from the
 * shown head.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarBond;
import fr.ixrerix.sanctuary.familiar.FamiliarPersonality;

import java.util.ArrayList;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WritableBookContent;

/** Journal intime qu'un mob écrit dans le livre et plume qu'il porte sur la tête. */
public final class MobJournal {
    private MobJournal() {}

    /**
     * A familiar with an owner takes the personality from the owner's bond. Every other mob, and a
     * familiar whose owner has no bond, gets one derived from its UUID and the path of its entity
     * type id, such as "zombie" for minecraft:zombie.
     */
    public static FamiliarPersonality personality(Mob mob) {
        if (mob instanceof FamiliarEntity pet && pet.owner() != null) {
            FamiliarBond bond = FamiliarBattle.bond(pet.owner());
            if (bond != null) return FamiliarPersonality.of(bond);
        }
        return FamiliarPersonality.of(mob.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath());
    }

    /**
     * actor may be null. hurt selects the damage entries instead of the calm ones.
     */
    public static void write(Mob mob, ServerPlayer actor, boolean hurt) {
        ItemStack stack = HeadEquipment.get(mob);
        // Anything other than a writable book, including an empty slot, leaves the mob untouched.
        if (!stack.is(Items.WRITABLE_BOOK)) return;
        WritableBookContent content = stack.getOrDefault(
                DataComponents.WRITABLE_BOOK_CONTENT, WritableBookContent.EMPTY);
        // A book holding 100 pages gets no further entries, so the call returns before any other
        // change.
        if (content.pages().size() >= 100) return;
        CustomData taggedData = stack.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag taggedValue = taggedData.copyTag();
        String tag = "sanctuary:journal_language";
        String lang = taggedValue.getStringOr(tag, actor == null ? "fr" : actor.clientInformation().language());
        // Any code starting with "fr", such as "fr_fr" or "fr_ca", selects French; everything else
        // is English.
        boolean fr = lang.startsWith("fr");
        FamiliarPersonality voice = personality(mob);
        // The new page's index equals the current page count, so the first page uses index 0.
        int index = content.pages().size();
        String[] thoughts = thoughts(voice, hurt, fr);
        // Every thoughts array has three entries. Pages 0 to 8 pick 0,1,2,1,2,0,2,0,1. Paired with
        // the opening index%3, the first nine pages use nine different opening and thought pairs
        // before the cycle repeats at page 9.
        int chosen = (index / 3 + index) % thoughts.length;
        // Openings rotate 0,1,2 with the page index, independently of the thought choice.
        String opening = fr ? new String[]{"Cher journal,\n\n", "Je ne le dirai à personne, mais…\n\n", "Il faut que je te raconte.\n\n"}[index % 3]
                : new String[]{"Dear diary,\n\n", "I won't tell anyone else, but…\n\n", "I need to tell you something.\n\n"}[index % 3];
        // Builds a new list and a new content value; the component is replaced as a whole rather
        // than edited.
        var pages = new ArrayList<Filterable<String>>(content.pages());
        // passThrough stores the text with no separate filtered variant.
        pages.add(Filterable.passThrough(opening + thoughts[chosen]));
        stack.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(pages));
        CustomData.update(DataComponents.CUSTOM_DATA,
                stack, t -> t.putString(tag, lang));
        // Republishing makes the shown head follow the changed stack; publish blanks the pages in
        // the shown copy.
        MobHeadService.publish(mob);
    }

    /**
     * Returns three strings for each personality, hurt flag and language. Both switch expressions
     * name four constants with no default. Java requires an enum switch expression to be
     * exhaustive, so these four must be every FamiliarPersonality constant this code compiled
     * against.
     */
    private static String[] thoughts(FamiliarPersonality p, boolean hurt, boolean fr) {
        // French entries, in the same case order as the English switch below.
        if (fr) return switch (p) {
            // For each case, the first array is used when hurt is true and the second when it is
            // false.
            case PACIFIST -> hurt ? new String[]{
                "Aïe… Je voudrais une prairie où nos mains sauraient seulement caresser. "
                        + "Je vais respirer, penser aux fleurs, et essayer de ne pas garder cette douleur en moi.",
                "On m'a fait mal. Je fais le calme, mais j'ai envie de me cacher dans les herbes. "
                        + "La douceur n'est pas de la faiblesse. J'aimerais qu'on le comprenne.",
                "Ouch. Ce soir je rêverai d'un monde sans coups. "
                        + "Je refuse de devenir dur pour ressembler à ceux qui me blessent."} : new String[]{
                "Cette caresse avait la chaleur du soleil. Je crois que le bonheur tient dans ces petites choses : "
                        + "une présence, un peu d'herbe et rien à prouver.",
                "Je me suis senti aimé. Pendant un instant, tout le bruit du monde s'est éloigné. "
                        + "Si seulement nous pouvions rester ainsi, libres et tranquilles.",
                "J'ai fermé les yeux sous cette main douce. Je garde ce moment comme une fleur entre tes pages. "
                        + "Demain, je partagerai un peu de cette paix."};
            case AGGRESSIVE -> hurt ? new String[]{
                "Aïe ! Tu m'emmerdes avec tes coups. Je voudrais avoir l'air invincible, "
                        + "mais ça m'a blessé plus que je ne veux l'admettre. Personne ne doit le voir.",
                "Je déteste qu'on me traite comme si je ne comptais pas. J'ai besoin de reprendre le contrôle. "
                        + "Derrière ma colère, il y a cette peur ridicule d'être laissé de côté.",
                "Qu'on me respecte, enfin ! J'avais préparé une grande colère, "
                        + "puis je me suis retrouvé seul avec cette boule dans la gorge. Tu gardes ça pour toi."} : new String[]{
                "Une caresse. Bien. C'est le respect qui m'est dû. Enfin… "
                        + "j'aurais aimé qu'elle dure un peu plus longtemps. N'écris surtout pas que je suis tendre.",
                "Je veille au grain et je décide où je mets les pattes. Pourtant cette main m'a fait oublier mes grands airs. "
                        + "C'est embarrassant de tenir autant à quelqu'un.",
                "On a reconnu ma valeur aujourd'hui. Je me suis redressé, fier. Et j'ai guetté une deuxième caresse comme un idiot. "
                        + "Cela restera entre nous."};
            case PROTECTIVE -> hurt ? new String[]{
                "J'ai encaissé le coup, mais je n'ai pas compris. Je veux protéger les miens. "
                        + "Comment faire quand la douleur vient de si près ? J'ai besoin d'un moment.",
                "Ça fait mal. Je surveille encore les alentours, par habitude, mais ce soir j'aimerais que quelqu'un veille aussi sur moi.",
                "Je peux être courageux et avoir peur à la fois. "
                        + "J'aurais voulu une main rassurante, pas celle qui blesse. Je vais garder mes distances un moment."} : new String[]{
                "Cette caresse m'a dit que j'avais ma place. Je me sens capable de veiller toute la nuit, "
                        + "mais ce que je préfère, c'est savoir pour qui je le fais.",
                "On m'a offert un moment de douceur. J'ai enfin relâché mes épaules. "
                        + "Protéger quelqu'un, c'est aussi apprendre à se laisser rassurer.",
                "Je voulais rester sérieux. Puis cette main est arrivée et j'ai oublié ma garde. "
                        + "Je crois que j'appelle cela la confiance."};
            case PASSIVE -> hurt ? new String[]{
                "Aïe… Je ne demandais rien. J'essaie de comprendre ce que j'ai fait, puis je me rappelle "
                        + "que je n'ai pas à mériter la douceur. Je vais me reposer à l'écart.",
                "Le coup m'a surpris. Je déteste les disputes et pourtant j'ai de la colère en moi. "
                        + "Peut-être qu'elle passera avec une longue promenade.",
                "Ouch. J'avais envie d'une journée tranquille. Maintenant je guette les gestes avant de m'approcher. "
                        + "J'espère retrouver bientôt ma confiance."} : new String[]{
                "Je n'avais pas besoin d'une aventure. Cette caresse, et un coin tranquille, me suffisent. "
                        + "Je suis heureux qu'on ait pensé à moi.",
                "Je me suis laissé aller sous cette main. Je n'ai rien d'extraordinaire à raconter, "
                        + "juste cette sensation paisible d'être à la bonne place.",
                "Une petite attention peut changer toute une journée. Je ferai peut-être quelques pas de plus demain. "
                        + "Ce soir, je suis bien ici."};
        };
        return switch (p) {
            case PACIFIST -> hurt ? new String[]{
                "Ouch… I wish hands only knew how to be gentle. I'll breathe and think of flowers. "
                        + "I don't want this pain to turn me cruel.",
                "I look peaceful, but I want to hide in the grass. Being gentle doesn't mean I cannot be hurt.",
                "Tonight I'll dream of a world without blows. I refuse to become hard just to fit in."} : new String[]{
                "That gentle touch felt like sunshine. A little grass, someone beside me, and nothing to prove: perhaps that is happiness.",
                "For a moment the world went quiet and I felt loved. I wish we could stay this free and peaceful.",
                "I closed my eyes. I'll keep that kindness like a pressed flower between these pages."};
            case AGGRESSIVE -> hurt ? new String[]{
                "Ouch! Cut it out. I want to look invincible, but that hurt more than I can admit. Nobody gets to see that.",
                "I hate being treated as if I don't matter. Behind all my anger is an embarrassing fear of being left behind.",
                "I demand some respect! I had a magnificent rage ready, then I found myself alone with a lump in my throat. Keep this private."} : new String[]{
                "A pat. Good. The respect I deserve. Though… I wish it had lasted longer. Don't you dare call me soft.",
                "I decide where these paws go. Yet that touch made me forget my tough act. Caring this much is embarrassing.",
                "Someone finally appreciated me. I stood tall, then waited for another pat like a fool. This stays between us."};
            case PROTECTIVE -> hurt ? new String[]{
                "I took the blow, but I don't understand. I want to protect my people. "
                        + "What do I do when the hurt comes from so close?",
                "It hurts. I still watch the surroundings out of habit, but tonight I wish someone would watch over me too.",
                "I can be brave and scared together. I wanted reassurance, not pain. I need a little space."} : new String[]{
                "That touch told me I belong. I could keep watch all night; what matters is knowing who I am watching over.",
                "I finally relaxed. Caring for someone also means learning to accept their comfort.",
                "I tried to stay serious. Then that hand arrived and I forgot my guard. I think this is trust."};
            // PASSIVE closes the switch; an unlisted constant added to the enum would make this
            // switch fail to compile until it is handled.
            case PASSIVE -> hurt ? new String[]{
                "Ouch… I wasn't asking for anything. I don't have to earn kindness. I'll rest somewhere quiet.",
                "That surprised me. I hate arguments, yet I feel angry. Perhaps a long walk will help.",
                "I wanted a quiet day. Now I watch every movement before coming closer. I hope I can trust again soon."} : new String[]{
                "I didn't need an adventure. A gentle touch and a quiet corner are enough. I'm happy someone thought of me.",
                "Nothing extraordinary happened. I just felt, for a moment, that I was exactly where I should be.",
                "A little kindness can change a whole day. Maybe I'll wander further tomorrow. Tonight I am happy here."};
        };
    }
}
