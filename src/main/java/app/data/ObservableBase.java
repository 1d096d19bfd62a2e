/*
 * Gives nodes a change-event channel: fireChange wraps the old value, new value and key in an
 * event with this object as source and forwards it through propertyChange to the registered
 * listeners. Because an instance is itself a listener, it can be registered on another instance to
 * re-broadcast that instance's events.
 */
package app.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class ObservableBase implements PropertyChangeListener {

    public final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public final void addChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public final void fireChange(String oldVal, Object newVal, String key) {
        PropertyChangeEvent e = new PropertyChangeEvent(this, key, oldVal, newVal);
        propertyChange(e);
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        changeSupport.firePropertyChange(event);
    }

    public final void removeChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}
