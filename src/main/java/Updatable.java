/** Something the world runs once a frame. */
interface Updatable {
   void update();
}
