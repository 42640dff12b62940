// Stand-in for the Appboy SDK's attribution data: the four values it is made from.
package com.appboy.models.outgoing;

public class AttributionData {
    public final String network;
    public final String campaign;
    public final String adGroup;
    public final String creative;

    public AttributionData(String network, String campaign, String adGroup, String creative) {
        this.network = network;
        this.campaign = campaign;
        this.adGroup = adGroup;
        this.creative = creative;
    }
}
