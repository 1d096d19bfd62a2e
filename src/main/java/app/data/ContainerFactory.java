package app.data;

import androidx.annotation.NonNull;

/**
 * This interface must be given so that the handler can create a new container.
 */
public interface ContainerFactory {

    /**
     * tagName is the container's Type attribute. Returning null makes the handler use its own
     * default.
     */
    ContainerNode createContainer(@NonNull final String tagName);
}
