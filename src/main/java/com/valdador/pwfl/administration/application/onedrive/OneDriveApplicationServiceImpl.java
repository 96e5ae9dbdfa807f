/*
 * Service that stores OneDrive application configurations through its DAO and checks a drive
 * connection through Microsoft Graph. save and update both validate the entity and persist it.
 * When its default flag is set, they make it the only default record, and then they pass it to the
 * injected GraphApiClient. testApplication runs a fixed sequence against the client's drive: an
 * access check, an upload of a test file into the configured directory, a sharing link and invite,
 * a download check and a delete. It collects localized success and error messages along the way.
 * From the application, the sequence reads only the name and directory; the drive itself comes
 * from the injected client.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateLinkParameterSet;
import com.microsoft.graph.models.DriveItemInviteParameterSet;
import com.microsoft.graph.models.DriveRecipient;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(OneDriveApplicationService.class)
public class OneDriveApplicationServiceImpl extends EditableServiceImpl<OneDriveApplication, String, OneDriveApplicationDao>
        implements OneDriveApplicationService {

    private static final Logger log = LoggerFactory.getLogger(OneDriveApplicationServiceImpl.class);
    /**
     * IDs must be 1 to 255 ASCII letters, digits or hyphens. For example, "app-01" matches, while
     * "app_01" and "app 01" do not.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    @Autowired
    private GraphApiClient graphApiClient;
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Setter injection fills the dao field inherited from EditableServiceImpl, which the methods
     * below rely on.
     */
    @Autowired
    public void setDao(OneDriveApplicationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    @SuppressWarnings("unchecked")
    public Optional<OneDriveApplication> findDefaultConfiguration(String... joins) {
        // Looks up the record whose defaultConfiguration field is true and passes the joins
        // through to the DAO. If no record matches, the result is an empty Optional.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }

    public OneDriveApplicationConnectionResult testApplication(OneDriveApplication application) {
        try {
            log.debug("One Drive application {} testing", application.getName());

            List<String> successMessages = new ArrayList<>();
            List<String> errorMessages = new ArrayList<>();

            try {
                verifyUserDriveAccessible(graphApiClient);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_CONNECTED_SUCCESSFUL"));
            } catch (Exception e) {
                // Prefers the wrapped cause's message when there is one; every catch below uses
                // the same rule.
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                // Every later step needs drive access, so a failure here ends the test with only
                // this one error.
                return OneDriveApplicationConnectionResult
                        .error(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_NOT_CONNECTED") + ": " + message);
            }

            // The millisecond timestamp gives each run its own file name, e.g.
            // pwfl-test-1700000000000.txt.
            String testFileName = "pwfl-test-" + System.currentTimeMillis() + ".txt";
            String testFileContent = "plusworkflow graph api test";
            DriveItem uploadedItem;

            try {
                // The path is the directory name, a slash and the file name, resolved from the
                // drive root. For example, directory "tests" gives
                // tests/pwfl-test-1700000000000.txt.
                uploadedItem = uploadTestFile(graphApiClient, application.getDirectoryName() + "/" + testFileName, testFileContent);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_UPLOAD_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_UPLOAD_FILE_FAILED") + ": " + message);
                // The sharing, download and delete steps all need the uploaded item's id, so a
                // failed upload returns the messages gathered so far.
                return new OneDriveApplicationConnectionResult(successMessages, errorMessages);
            }

            String itemId = uploadedItem.id;

            // From here on, a failing step only adds an error message. Deletion is still tried
            // after a failed share or download, so the test file is not left behind by those
            // failures.
            try {
                createAnonymousViewLinkAndInvite(graphApiClient, itemId);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_PERMISSION_ADD_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(
                        messageHelper.getMessage("GRAPH_API_ONE_DRIVE_PERMISSION_ADD_FILE_FAILED") + ": " + message);
            }

            try {
                verifyDownloadContent(graphApiClient, itemId);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DOWNLOAD_CONTENT_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(
                        messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DOWNLOAD_CONTENT_FILE_FAILED") + ": " + message);
            }

            try {
                deleteItem(graphApiClient, itemId);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DELETE_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DELETE_FILE_FAILED") + ": " + message);
            }

            return new OneDriveApplicationConnectionResult(successMessages, errorMessages);
        } catch (Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error(message, e);
            return OneDriveApplicationConnectionResult.error(message);
        }
    }

    /**
     * Fetches the drive only to prove it can be reached; the response is discarded, and any
     * failure surfaces as an exception for the caller to report.
     */
    private void verifyUserDriveAccessible(GraphApiClient graphApiClient) {
        getDrive(graphApiClient).buildRequest().get();
    }

    /**
     * A PUT to the content of a root-relative path creates the file or replaces one already at
     * that path. It returns the resulting DriveItem, whose id the later steps use.
     */
    private DriveItem uploadTestFile(GraphApiClient graphApiClient, String fileName, String content) {
        return getDrive(graphApiClient)
                .root()
                .itemWithPath(fileName)
                .content()
                .buildRequest()
                .put(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Makes two separate requests: an anonymous view-only sharing link, then a read-role invite
     * for a fixed address with sign-in required and no notification sent. If the first request
     * throws, the invite is never sent.
     */
    private void createAnonymousViewLinkAndInvite(GraphApiClient graphApiClient, String itemId) {
        var linkParams = DriveItemCreateLinkParameterSet.newBuilder()
                .withType("view")
                .withScope("anonymous")
                .build();

        getDrive(graphApiClient)
                .items(itemId)
                .createLink(linkParams)
                .buildRequest()
                .post();

        DriveRecipient recipient = new DriveRecipient();
        recipient.email = "test@test.pl";

        var driveItemInviteParameterSet = DriveItemInviteParameterSet.newBuilder()
                .withRecipients(List.of(recipient))
                .withRoles(List.of("read"))
                .withMessage("")
                .withSendInvitation(false)
                .withRequireSignIn(true)
                .build();

        getDrive(graphApiClient)
                .items(itemId)
                .invite(driveItemInviteParameterSet)
                .buildRequest().post();
    }

    /**
     * Reading a single byte is enough to show that content came back. A null stream or an
     * immediate end of stream counts as a failure, and try-with-resources closes the stream.
     */
    private void verifyDownloadContent(GraphApiClient graphApiClient, String itemId) throws Exception {
        try (InputStream is = getDrive(graphApiClient)
                .items(itemId)
                .content()
                .buildRequest()
                .get()) {
            if (is == null || is.read() == -1) {
                throw new IllegalStateException("empty content");
            }
        }
    }

    /**
     * Removes the test file so that repeated tests do not pile up files in the configured
     * directory.
     */
    private void deleteItem(GraphApiClient graphApiClient, String itemId) {
        getDrive(graphApiClient)
                .items(itemId)
                .buildRequest()
                .delete();
    }

    /**
     * Validates before writing, then passes the updated entity to the client.
     */
    @Override
    @Transactional
    public void update(OneDriveApplication entity) {
        validateEntity(entity);
        dao.update(entity);
        // Clearing the flag does not move the default to another record; only a set flag triggers
        // markAsDefaultConfiguration.
        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }
        graphApiClient.loadOneDriveApplication(entity);
    }

    @Override
    @Transactional
    public String save(OneDriveApplication entity) {
        // Checks for an existing id before validation, so a duplicate id is rejected even when the
        // rest of the entity is valid.
        if (dao.get(entity.getId()) != null) {
            throw new OneDriveApplicationException(
                    messageHelper.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
        }
        validateEntity(entity);
        // The id returned by the DAO, not entity.getId(), is the one that is marked default and
        // returned.
        String id = dao.save(entity);
        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(id);
        }
        graphApiClient.loadOneDriveApplication(entity);
        return id;
    }

    /**
     * With application permissions there is no signed-in user, so the configured user id selects
     * the drive; any other authentication method uses the /me drive.
     */
    private DriveRequestBuilder getDrive(GraphApiClient client) {
        if (client.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
            return client.getGraphClient()
                    .users(client.getUserId())
                    .drive();
        } else {
            return client.getGraphClient()
                    .me()
                    .drive();
        }
    }

    /**
     * Rewrites every stored configuration and sets the flag only on the matching id, so afterwards
     * exactly one record is default, or none if the id is absent. Example: with records a
     * (default) and b, marking b updates a to false and b to true.
     */
    private void markAsDefaultConfiguration(String id) {
        List<OneDriveApplication> applications = dao.getAll();
        for (OneDriveApplication otherEntity : applications) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    /**
     * Checks run in order, and the first failure throws. The ID is checked for blankness before
     * length and pattern, so a null ID is reported as empty rather than reaching the matcher. A
     * 256-character ID fails the 255 limit before the pattern is tried.
     */
    private void validateEntity(OneDriveApplication entity) {
        assertNotBlank("AUDIT_PARAM_APPLICATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_APPLICATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new OneDriveApplicationException(messageHelper.getMessage(
                    "Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                    messageHelper.getMessage("AUDIT_PARAM_APPLICATION_ID")));
        }
        assertNotBlank("AUDIT_PARAM_APPLICATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_APPLICATION_NAME", entity.getName(), 255);
        assertNotNull("AUDIT_PARAM_APPLICATION_DEFAULT_CONFIGURATION", entity.getDefaultConfiguration());
        assertNotBlank("AUDIT_PARAM_ONE_DRIVE_DIRECTORY_NAME", entity.getDirectoryName());
        assertMaxLength("AUDIT_PARAM_ONE_DRIVE_DIRECTORY_NAME", entity.getDirectoryName(), 1024);
    }

    /**
     * Blank covers null, empty and whitespace-only strings. The field key is translated and
     * inserted into the message.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new OneDriveApplicationException(
                    messageHelper.getMessage("Pole_nie_moze_byc_puste", messageHelper.getMessage(translatedFieldKey)));
        }
    }

    private void assertNotNull(String translatedFieldKey, Object value) {
        if (value == null) {
            throw new OneDriveApplicationException(
                    messageHelper.getMessage("Pole_nie_moze_byc_puste", messageHelper.getMessage(translatedFieldKey)));
        }
    }

    /**
     * StringUtils.length counts null as 0, so a null value passes this check.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new OneDriveApplicationException(
                    messageHelper.getMessage("Pole_jest_zbyt_dlugie",
                            messageHelper.getMessage(translatedFieldKey),
                            maxLength));
        }
    }

}
