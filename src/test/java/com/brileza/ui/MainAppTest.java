/*
 * Opens the main window on the JavaFX thread, then checks its title, that each named control
 * exists, and the trial state with no sources and no licence. Each JavaFX step is posted with
 * Platform.runLater and handed back through a CompletableFuture, whose timed get fails the test
 * instead of hanging.
 */
package com.brileza.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brileza.core.i18n.Translations;

/** Starts the window headless (Monocle, set up by the pom) and finds its parts by their ids. */
class MainAppTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup may run only once per JVM; the empty runnable just brings the
            // toolkit up so runLater works.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started it
        }
    }

    @Test
    void windowOpensInTrialWithItsParts() throws Exception {
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Stage stage = new Stage();
                new MainApp().start(stage);
                shown.complete(stage);
            } catch (Throwable e) {
                // Routing the error into the future makes get throw on the test thread, so a
                // failure in start is not lost on the FX thread.
                shown.completeExceptionally(e);
            }
        });
        Stage stage = shown.get(30, TimeUnit.SECONDS);
        CompletableFuture<Parent> root = new CompletableFuture<>();
        Platform.runLater(() -> root.complete(stage.getScene().getRoot()));
        Parent window = root.get(10, TimeUnit.SECONDS);

        assertEquals("BrileZa 0.0.1", stage.getTitle());
        for (String id : new String[] {"#sources", "#run", "#licenseStatus", "#language", "#version"}) {
            assertNotNull(window.lookup(id), id);
        }
        // Nothing to scan yet, and no licence: the trial banner shows its cap.
        assertTrue(((Button) window.lookup("#run")).isDisable());
        // The expected text is built from the same key and number formatter, so the check holds in
        // whatever language is active.
        assertEquals(Translations.text("ui.license.trial", Translations.formatNumber(100)),
                ((Label) window.lookup("#licenseStatus")).getText());
        assertTrue(window.lookup("#licenseStatus").getParent().isVisible());
    }
}
