// Stands in for the graphics toolkit (not shipped here): forwards events to a weakly held listener.
package gov.priretec.pmel.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public class WeakPropertyChangeListener implements PropertyChangeListener {
  private final WeakReference<PropertyChangeListener> ref;
  private final Object source;

  public WeakPropertyChangeListener(PropertyChangeListener listener, Object source) {
    ref = new WeakReference<>(listener);
    this.source = source;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    PropertyChangeListener l = ref.get();
    if (l != null) {
      l.propertyChange(evt);
      return;
    }
    try { // the listener is gone: unregister from the source
      source.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class)
          .invoke(source, this);
    } catch (ReflectiveOperationException e) {
      // the source cannot drop listeners; this one stays silent
    }
  }
}
