/*
 * Single shared registry of all registered components and the subset now active. When the active
 * count goes from zero to one it calls AppVisibilityController.activate, and when it falls back to
 * zero it calls deactivate.
 */
package lifecycle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import component.ViewComponent;

public class ComponentRegistry {

    private static ComponentRegistry instance = new ComponentRegistry();
    private final ArrayList<ViewComponent> allComponents;
    private final ArrayList<ViewComponent> activeComponents;

    private ComponentRegistry(){
        allComponents = new ArrayList<ViewComponent>();
        activeComponents = new ArrayList<ViewComponent>();
    }

    public static ComponentRegistry getInstance(){
        return instance;
    }

    public void register(ViewComponent component){
        allComponents.add(component);
    }

    /**
     * Both getters return read-only views that reflect later changes to the lists.
     */
    public Collection<ViewComponent> getAll(){
        return Collections.unmodifiableCollection(allComponents);
    }

    /**
     * Marking one component twice stores it twice, and each markInactive removes only one entry,
     * so deactivate waits for the matching second call.
     */
    public void markActive(ViewComponent component){
        boolean prevHasActive = hasActive();
        activeComponents.add(component);
        if(!prevHasActive){
            AppVisibilityController.getInstance().activate();
        }
    }

    public Collection<ViewComponent> getActive(){
        return Collections.unmodifiableCollection(activeComponents);
    }

    public void markInactive(ViewComponent component){
        boolean prevHasActive = hasActive();
        // The component also leaves the full list, so it must be registered again to receive
        // background updates.
        allComponents.remove(component);
        activeComponents.remove(component);
        if (prevHasActive && !hasActive()){
            AppVisibilityController.getInstance().deactivate();
        }
    }

    public boolean hasActive(){
        return activeComponents.size() > 0;
    }
}
