/*
 * Queued stop command, added by stop() after the queue is cleared; execute sends it through
 * DmpHelper and keeps a nonzero return as the reply id.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

class StopRequest extends AvTransportController.PendingCommand {
    final AvTransportController controller;

    StopRequest(final AvTransportController controller, final String action) {
        controller.super(action);
        this.controller = controller;
    }

    @Override
    public void execute() {
        int code = DmpHelper.requestStop(controller);
        if (code != 0) {
            this.setCommandId(code);
        }
    }
}
