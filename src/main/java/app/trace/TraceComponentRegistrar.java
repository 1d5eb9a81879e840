package app.trace;

import V0.c_2;
import V0.d_2;
import V0.i_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps every component from the registrar so that creating any component with a non-null i()
 * value runs inside a trace section.
 */
public class TraceComponentRegistrar implements i_2 {

  // Creates the component's instance inside a trace section named after the component.
  private static Object createTraced(
      String componentName, c_2 wrapped, d_2 container) {
    try {
      TraceSection.begin(componentName);
      return wrapped.h().a(container);
    } finally {
      // The finally block ends the section even when creation throws, so every begin has a
      // matching end.
      TraceSection.end();
    }
  }

  @Override
  public List a(ComponentRegistrar registrar) {
    List wrapped = new ArrayList();
    for (c_2 component : (List<c_2>) registrar.getComponents()) {
      String name = component.i();
      // Components whose i() value is null are added unchanged.
      if (name != null) {
        // The loop variable is reassigned below, so the lambda has to capture this copy of the
        // unwrapped component instead.
        c_2 original = component;
        component = component.t((d_2 container) -> createTraced(name, original, container));
      }
      wrapped.add(component);
    }
    return wrapped;
  }
}
