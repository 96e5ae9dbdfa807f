/*
 * Returns every role from RoleFinder at roles/all, each converted to a RoleDto, in the order the
 * finder gives them. No method is set on the mapping, so any HTTP method reaches it.
 */
package com.valdador.pwfl.web.controller.api.administration.position;

import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.web.dto.administration.RoleDto;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("roles")
public class RoleController {

	@Autowired
	private RoleFinder roleFinder;

	@ResponseBody
	@RequestMapping("all")
	public List<RoleDto> getAll() {
		return roleFinder.getAll().stream()
			.map(RoleDto::fromDomain)
			.collect(Collectors.toList());
	}
	
}
