/*
 * Lists, for each kind of form element, the events it can raise, each as an EventBuilder with an
 * event name, a description key and typed properties given as name, name key, description key and
 * type. The builders are created once per constant and kept in an array. getEvents turns them into
 * Event objects by passing a Translator to each builder's build call. The copy constructor lets a
 * constant reuse another constant's builder array, so the three button kinds offer the same
 * events.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.form.eventaction.Event.EventBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List of enum elements that support event definition.
 */
public enum EventingElement {

    /**
     * Two events: afterLoadForm carries previousUrl as a string, and afterAddDocument carries four
     * integer properties (documentId, fileId, versionNo, docClassId) plus docClassName as a
     * string.
     */
    FORM(new EventBuilder()
            .name("afterLoadForm")
            .description("form_events.form.afterLoadForm.desc")
            .property("previousUrl", "form_events.form.afterLoadForm.previousUrl.name", "form_events.form.afterLoadForm.previousUrl.desc", Types.STRING),
            new EventBuilder()
                    .name("afterAddDocument")
                    .description("form_events.form.afterAddDocument.desc")
                    .property("documentId", "form_events.form.afterAddDocument.documentId.name", "form_events.form.afterAddDocument.documentId.desc", Types.INTEGER)
                    .property("fileId", "form_events.form.afterAddDocument.fileId.name", "form_events.form.afterAddDocument.fileId.desc", Types.INTEGER)
                    .property("versionNo", "form_events.form.afterAddDocument.versionNo.name", "form_events.form.afterAddDocument.versionNo.desc", Types.INTEGER)
                    .property("docClassId", "form_events.form.afterAddDocument.docClassId.name", "form_events.form.afterAddDocument.docClassId.desc", Types.INTEGER)
                    .property("docClassName", "form_events.form.afterAddDocument.docClassName.name", "form_events.form.afterAddDocument.docClassName.desc", Types.STRING)),
    /**
     * Only change carries a property (oldValue, typed as a string); focus, blur, hide and show
     * carry none.
     */
    VARIABLE(new EventBuilder()
            .name("change")
            .description("form_events.variable.change.desc")
            .property("oldValue", "form_events.variable.change.oldValue.name", "form_events.variable.change.oldValue.desc", Types.STRING),
            new EventBuilder()
                    .name("focus")
                    .description("form_events.variable.focus.desc"),
            new EventBuilder()
                    .name("blur")
                    .description("form_events.variable.blur.desc"),
            new EventBuilder()
                    .name("hide")
                    .description("form_events.variable.hide.desc"),
            new EventBuilder()
                    .name("show")
                    .description("form_events.variable.show.desc")),
    /**
     * Eight events; the first five all carry tableId under the same shared name and description
     * keys, while rowNo uses per-event keys and record sets are typed TABLE_STORE; afterRender,
     * show and hide carry none.
     */
    GRID(new EventBuilder()
            .name("select")
            .description("form_events.grid.select.desc")
            .property("tableId", "form_events.grid.tableId.name", "form_events.grid.tableId.desc", Types.STRING)
            .property("rowNo", "form_events.grid.select.rowNo.name", "form_events.grid.select.rowNo.desc", Types.INTEGER),
            new EventBuilder()
                    .name("cellClick")
                    .description("form_events.grid.cellClick.desc")
                    .property("tableId", "form_events.grid.tableId.name", "form_events.grid.tableId.desc", Types.STRING)
                    .property("rowNo", "form_events.grid.cellClick.rowNo.name", "form_events.grid.cellClick.rowNo.desc", Types.INTEGER)
                    .property("fieldId", "form_events.grid.cellClick.fieldId.name", "form_events.grid.cellClick.fieldId.desc", Types.STRING),
            new EventBuilder()
                    .name("afterAddRecords")
                    .description("form_events.grid.afterAddRecords.desc")
                    .property("tableId", "form_events.grid.tableId.name", "form_events.grid.tableId.desc", Types.STRING)
                    .property("newRecords", "form_events.grid.afterAddRecords.newRecords.name", "form_events.grid.afterAddRecords.newRecords.desc", Types.TABLE_STORE),
            new EventBuilder()
                    .name("afterRemoveRecords")
                    .description("form_events.grid.afterRemoveRecords.desc")
                    .property("tableId", "form_events.grid.tableId.name", "form_events.grid.tableId.desc", Types.STRING)
                    .property("deletedRecords", "form_events.grid.afterRemoveRecords.deletedRecords.name", "form_events.grid.afterRemoveRecords.deletedRecords.desc",
                            Types.TABLE_STORE),
            new EventBuilder()
                    .name("afterChangeRecords")
                    .description("form_events.grid.afterChangeRecords.desc")
                    .property("tableId", "form_events.grid.tableId.name", "form_events.grid.tableId.desc", Types.STRING)
                    .property("changedRecords", "form_events.grid.afterChangeRecords.changedRecords.name", "form_events.grid.afterChangeRecords.changedRecords.desc",
                            Types.TABLE_STORE),
            new EventBuilder()
                    .name("afterRender")
                    .description("form_events.grid.afterRender.desc"),
            new EventBuilder()
                    .name("show")
                    .description("form_events.grid.show.desc"),
            new EventBuilder()
                    .name("hide")
                    .description("form_events.grid.hide.desc")),
    /**
     * Five events, none with properties; the two constants below reuse this same list.
     */
    ACTION_BUTTON(new EventBuilder()
            .name("click")
            .description("form_events.button.click.desc"),
            new EventBuilder()
                    .name("hide")
                    .description("form_events.button.hide.desc"),
            new EventBuilder()
                    .name("show")
                    .description("form_events.button.show.desc"),
            new EventBuilder()
                    .name("disable")
                    .description("form_events.button.disable.desc"),
            new EventBuilder()
                    .name("enable")
                    .description("form_events.button.enable.desc")),
    /**
     * Must be declared after ACTION_BUTTON so that constant is already initialized; it receives
     * the same array object, so editing ACTION_BUTTON's events changes DT_BUTTON and ACCEPT_BUTTON
     * too.
     */
    ACCEPT_BUTTON(ACTION_BUTTON),
    DT_BUTTON(ACTION_BUTTON);

    /**
     * Array order is the order in which getEvents returns the events.
     */
    private final EventBuilder[] events;

    /**
     * Copies the array reference, not its contents, so both constants share one set of builder
     * objects.
     */
    EventingElement(EventingElement copyFrom) {
        this(copyFrom.events);
    }

    /**
     * Keeps the varargs array as given, preserving declaration order.
     */
    EventingElement(EventBuilder... events) {
        this.events = events;
    }

    /**
     * Maps each builder in declaration order through build with the given translator and collects
     * the results into a new list.
     */
    public List<Event> getEvents(com.valdador.pwfl.translation.Translator translator) {
        return Arrays.stream(events)
                .map(e -> e.build(translator))
                .collect(Collectors.toList());
    }

}
