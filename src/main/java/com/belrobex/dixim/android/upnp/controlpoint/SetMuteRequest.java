/*
 * Queued mute command: execute sends the mute flag through DmpHelper and stores a nonzero return
 * as the id that completeCommand matches against the reply.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

class SetMuteRequest extends AvTransportController.MuteCommand {
    final AvTransportController controller;

    SetMuteRequest(final AvTransportController controller,
                   final boolean mute) {
        controller.super(mute);
        this.controller = controller;
    }

    @Override
    public void execute() {
        int code = DmpHelper.requestSetMute(controller, mute);
        if (code != 0) {
            this.setCommandId(code);
        }
    }
}
