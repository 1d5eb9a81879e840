package app.trace;

import androidx.tracing.Trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps every component from the registrar so that creating any component with a non-null
 * getName() value runs inside a trace section.
 */
public class TraceComponentRegistrar implements ComponentRegistrarProcessor {

  // Creates the component's instance inside a trace section named after the component.
  private static Object createTraced(
      String componentName, Component wrapped, ComponentContainer container) {
    try {
      Trace.beginSection(componentName);
      return wrapped.getFactory().create(container);
    } finally {
      // The finally block ends the section even when creation throws, so every begin has a
      // matching end.
      Trace.endSection();
    }
  }

  @Override
  public List processRegistrar(ComponentRegistrar registrar) {
    List wrapped = new ArrayList();
    for (Component component : registrar.getComponents()) {
      String name = component.getName();
      // Components whose getName() value is null are added unchanged.
      if (name != null) {
        // The loop variable is reassigned below, so the lambda has to capture this copy of the
        // unwrapped component instead.
        Component original = component;
        component = component.withFactory((ComponentContainer container) -> createTraced(name, original, container));
      }
      wrapped.add(component);
    }
    return wrapped;
  }
}
