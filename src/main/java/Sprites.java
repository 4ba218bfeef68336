/**
 * Looks up the roles of the party.
 */
final class Sprites
{
    /** The party member with this role id, or null when that role is not in the party. */
    static Hero findSpriteByRole(int roleId) {
        Hero[] party = GameData.party;
        for (int i = 0; party != null && i < party.length; i++) {
            // Null slots are skipped, and the first member with the role wins.
            if (party[i] != null && party[i].id == roleId) {
                return party[i];
            }
        }
        return null;
    }
}
