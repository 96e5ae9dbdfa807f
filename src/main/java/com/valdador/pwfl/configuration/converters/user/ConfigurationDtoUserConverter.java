/*
 * Converts users between the User entity and the configuration DTO, copying identity fields to the
 * DTO along with group names and position symbols and names. The stored password is not copied out
 * as it is: the DTO receives either the one fixed constant or an empty string. Converting back
 * builds a User from the DTO's name and password plus five plain fields, so any groups and
 * positions a DTO carries are not written to the entity.
 */
package com.valdador.pwfl.configuration.converters.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ConfigurationDtoUserConverter {

    private static final String EMPTY_PASSWORD_HASH = "da33898f0746fbdb8ec42c92a6f36f9820888416";

    public static List<ConfigurationDtoUser> convertToDto(List<User> users){
        return users.stream().map(ConfigurationDtoUserConverter::convertToDto).sorted(Comparator.comparing(v->v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoUser convertToDto(User user){
        ConfigurationDtoUser dto = new ConfigurationDtoUser(user.getUserName());
        dto.setFirstName(user.getFirstName());
        dto.setLastName(user.getLastName());
        // A stored password equal to the constant passes through unchanged, and any other value,
        // null included, becomes an empty string in the DTO.
        dto.setPassword(EMPTY_PASSWORD_HASH.equals(user.getPassword()) ? EMPTY_PASSWORD_HASH : "");
        dto.setEmail(user.getEmail());
        dto.setActive(user.isActive());
        dto.setNumber(user.getNumber());
        // Groups are added only when the user has some; otherwise the DTO's group list is left as
        // the DTO set it up. The list built here is sorted by group name.
        if(CollectionUtils.isNotEmpty(user.getGroups())){
            dto.getUserGroups().setList(new ArrayList<>());
            user.getGroups().forEach(ug ->{
                ConfigurationDtoGroup group = new ConfigurationDtoGroup(ug.getName());
                dto.getUserGroups().getList().add(group);
            });
            dto.getUserGroups().getList().sort(Comparator.comparing(ConfigurationDtoGroup::getName));
        }
        if(CollectionUtils.isNotEmpty(user.getPositions())){
            dto.getPositions().setList(new ArrayList<>());
            user.getPositions().forEach(p ->{
                ConfigurationDtoPosition pos = new ConfigurationDtoPosition(p.getSymbol(), p.getName());
                // Roles are cleared so that each position in the DTO carries only its symbol and
                // name, and the list is then sorted by symbol.
                pos.setRoles(null);
                dto.getPositions().getList().add(pos);
            });
            dto.getPositions().getList().sort(Comparator.comparing(ConfigurationDtoPosition::getSymbol));
        }
        return dto;
    }

    public static List<User> convertToEntity(List<ConfigurationDtoUser> dto){
        return dto.stream().map(ConfigurationDtoUserConverter::convertToEntity).collect(Collectors.toList());
    }

    public static User convertToEntity(ConfigurationDtoUser dto){
        User user = new User(dto.getUserName(), dto.getPassword());
        user.setFirstName(dto.getFirstName());
        user.setLastName(dto.getLastName());
        user.setEmail(dto.getEmail());
        user.setActive(dto.getActive());
        user.setNumber(dto.getNumber());
        return user;
    }
}
