/*
 * Flat view of one file version, built only through the static factory from a WfFileVersion entity
 * and exposed through getters.
 */
package com.valdador.pwfl.archive.document.dto;

import com.valdador.pwfl.archive.WfFileVersion;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FileVersionDto {

    Long fileId;
    int version;
    WfFileVersion.State state;
    String checkOutUserUsername;
    String checkOutDate;

    /**
     * Copies id, version and check-out user as they are; the state string goes through
     * State.valueOf, which throws for a name outside the enum, and a null check-out date stays
     * null instead of becoming the text "null".
     */
    public static FileVersionDto from(WfFileVersion wfFileVersion) {
        return FileVersionDto.builder()
                .fileId(wfFileVersion.getId())
                .version(wfFileVersion.getVersion())
                .checkOutUserUsername(wfFileVersion.getCheckOutUserName())
                .state(WfFileVersion.State.valueOf(wfFileVersion.getState()))
                .checkOutDate(Optional.ofNullable(wfFileVersion.getCheckOutDate()).map(String::valueOf).orElse(null))
                .build();
    }

}
