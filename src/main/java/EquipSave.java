public final class EquipSave
{
    short count;
    short level;
    Skill[] skillSlots;
    int[] attributes;
    ComboSkill[] gemSlots;
    Artifact[] attachedItems;
    short durability;
    Equipment[] equipments;
    /**
     * Plain holder of package-visible fields for a saved equipment record, with no methods.
     */
    int[] gemValues;
    byte slotIndex;
}
