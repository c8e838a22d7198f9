/** Loads the SKILL table into Skill.table. */
final class SkillData {
   static void init() {
      Skill.table = ResourceStore.loadTable("SKILL");
   }
}
