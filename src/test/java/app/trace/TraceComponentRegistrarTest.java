/*
 * Builds a Firebase ComponentRuntime from a registrar with three component factories and sets
 * TraceComponentRegistrar as its processor. Each factory records the trace sections that are open
 * while it runs. The test then asks for each component in turn. A named component must be created
 * inside a section carrying its name, and an unnamed one inside no section. A factory that throws
 * must leave no section open behind it.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceComponentRegistrarTest {

    @Test
    public void eachNamedComponentIsCreatedInsideATraceSectionNamedAfterIt() {
        List<String> sections = new ArrayList<>();
        ComponentRegistrar registrar = () -> Arrays.asList(
                Component.builder(String.class).name("greeting").factory(c -> {
                    sections.addAll(ShadowTrace.getCurrentSections());
                    return "salam";
                }).build(),
                Component.builder(Integer.class).factory(c -> {
                    sections.add("unnamed in " + ShadowTrace.getCurrentSections());
                    return 1;
                }).build(),
                Component.builder(Long.class).name("broken").factory(c -> {
                    throw new IllegalStateException("no long");
                }).build());
        // Runnable::run makes the runtime's executor run each task at once on the calling thread,
        // so the sections seen are this test thread's.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponentRegistrar(registrar).setProcessor(new TraceComponentRegistrar()).build();

        assertEquals("salam", runtime.get(String.class));
        assertEquals(1, (int) runtime.get(Integer.class));
        // Only the named factory sees a section. The list order follows the two get calls above,
        // and the unnamed one records an empty list as "[]".
        assertEquals(Arrays.asList("greeting", "unnamed in []"), sections);
        try {
            runtime.get(Long.class);
            fail();
        } catch (IllegalStateException expected) {
            // the section is ended even when creation throws
            assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        }
    }
}
