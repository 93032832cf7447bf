/*
 * Queued seek command whose execute chooses the seek request by the controller's compatible flag
 * and records the returned code, so onState can report completion.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

class SeekRequest extends AvTransportController.SeekCommand {
    final AvTransportController controller;

    SeekRequest(final AvTransportController controller,
                final boolean relative, final String target) {
        controller.super(relative, target);
        this.controller = controller;
    }

    @Override
    public void execute() {
        int code = 0;
        // When the controller is not compatible, the relative flag is inverted before it is passed
        // on.
        if (!this.controller.compatible)
            code = DmpHelper.requestSeek(this.controller, !relative, target);
        else
            code = DmpHelper.requestSeekTrackNr(this.controller, relative, target);
        if (code != 0) {
            controller.pendingSeekResult = code;
            this.setCommandId(code);
        }
    }
}
