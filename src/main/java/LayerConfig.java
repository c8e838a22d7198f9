/** Layers of the current scene: the map's tile layers plus the actor layer; 0 while no map is loaded. */
final class LayerConfig {
   static int layerCount;
}
