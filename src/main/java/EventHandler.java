/** Receives Actions: menus, the in-game panel and the world. */
interface EventHandler {
   boolean onEvent(Action action);
}
