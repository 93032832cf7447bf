/*
 * Queued pause command: execute sends the pause through DmpHelper and keeps a nonzero return as
 * the id that completeCommand matches against the reply.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

class PauseRequest extends AvTransportController.PendingCommand {
    final AvTransportController controller;

    PauseRequest(final AvTransportController controller, final String action) {
        // The qualified super call binds the inner PendingCommand to this controller.
        controller.super(action);
        this.controller = controller;
    }

    @Override
    public void execute() {
        int code = DmpHelper.requestPause(controller);
        if (code != 0) {
            this.setCommandId(code);
        }
    }
}
