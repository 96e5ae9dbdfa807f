package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the workflow engine: hands out the engine's administrations. */
public interface AdminInterface {

    ExecutionAdministration getExecutionAdministration();

    UserGroupAdministration getUserGroupAdministration();

    PackageAdministration getPackageAdministration();

    ParticipantMappingAdministration getParticipantMappingAdministration();

    AdminMisc getAdminMisc();

    CacheAdministration getCacheAdministration();
}
