import java.util.Vector;

/**
 * An event (type, optional target, int arguments, source) and the static machinery that delivers
 * it: a queue drained once a frame, a stack of handlers whose top gets untargeted events, and
 * attached handlers that get them when the stack is empty.
 */
final class Action {
   private static Vector queue = new Vector();
   private static final Vector stack = new Vector();
   private static final Vector attached = new Vector();
   private final int type;
   private final EventHandler handler;
   private MenuData data;
   private Object source;

   private Action(int type, EventHandler handler) {
      this.type = type;
      this.handler = handler;
   }

   static Action create(int type, EventHandler target) {
      return new Action(type, target);
   }

   int getType() {
      return this.type;
   }

   EventHandler getHandler() {
      return this.handler;
   }

   MenuData getData() {
      return this.data;
   }

   Object getSource() {
      return this.source;
   }

   void setArgs(int[] values, Object source) {
      this.data = MenuData.obtain();
      this.data.setValues(values);
      this.source = source;
   }

   static synchronized void push(Action action) {
      if (queue != null) {
         queue.addElement(action);
      }
   }

   /** Delivers every queued action, oldest first. */
   static void update() {
      Action[] actions;
      synchronized (Action.class) {
         if (queue == null) {
            return;
         }
         actions = new Action[queue.size()];
         queue.copyInto(actions);
         queue.removeAllElements();
      }
      for (int i = 0; i < actions.length; ++i) {
         dispatch(actions[i]);
      }
   }

   /** Delivers now: to the target, else to the top handler, else to every attached handler. */
   static boolean dispatch(Action action) {
      if (action.handler != null) {
         return action.handler.onEvent(action);
      }
      EventHandler top = current();
      if (top != null) {
         return top.onEvent(action);
      }
      Object[] handlers;
      synchronized (Action.class) {
         handlers = new Object[attached.size()];
         attached.copyInto(handlers);
      }
      boolean handled = false;
      for (int i = 0; i < handlers.length; ++i) {
         handled |= ((EventHandler) handlers[i]).onEvent(action);
      }
      return handled;
   }

   static synchronized void setHandler(EventHandler handler) {
      stack.removeElement(handler);
      stack.addElement(handler);
   }

   static synchronized EventHandler current() {
      return stack.isEmpty() ? null : (EventHandler) stack.lastElement();
   }

   static synchronized void release(EventHandler handler) {
      stack.removeElement(handler);
   }

   static synchronized void attach(EventHandler handler) {
      if (!attached.contains(handler)) {
         attached.addElement(handler);
      }
   }

   static synchronized void detach(EventHandler handler) {
      attached.removeElement(handler);
      stack.removeElement(handler);
   }

   /** Drops the queue, the stack and the attached handlers; prepare opens a new queue. */
   static synchronized void reset() {
      queue = null;
      stack.removeAllElements();
      attached.removeAllElements();
   }

   static synchronized void prepare() {
      queue = new Vector();
   }

   /** Empties the queue and the stack; attached handlers stay. */
   static synchronized void clear() {
      if (queue != null) {
         queue.removeAllElements();
      }
      stack.removeAllElements();
   }
}
