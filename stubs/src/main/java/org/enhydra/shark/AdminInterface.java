// Stand-in for the workflow engine's (Enhydra Shark) administration entry: only the members the project calls.
package org.enhydra.shark;

import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.XMLInterface;

/**
 * Hands out the engine's administration objects; each call gives a new one.
 */
public class AdminInterface {

    private final XMLInterface xmlInterface;

    AdminInterface(XMLInterface xmlInterface) {
        this.xmlInterface = xmlInterface;
    }

    public AdminMisc getAdminMisc() {
        return new AdminMisc();
    }

    public UserGroupAdministration getUserGroupAdministration() {
        return new UserGroupAdministration();
    }

    public PackageAdministration getPackageAdministration() {
        return new PackageAdministration(xmlInterface);
    }

    public ParticipantMappingAdministration getParticipantMappingAdministration() {
        return new ParticipantMappingAdministration(xmlInterface);
    }

    public DeadlineAdministration getDeadlineAdministration() {
        return new DeadlineAdministration();
    }

    public ExecutionAdministration getExecutionAdministration() {
        return new ExecutionAdministration();
    }
}
